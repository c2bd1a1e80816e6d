/*
 * Declares no methods, so it only tags implementing classes as packets.
 */
package protocol.packet;

public interface Packet {
}
