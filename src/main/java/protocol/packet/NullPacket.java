/*
 * Empty Packet implementation with no fields or behavior.
 */
package protocol.packet;

public class NullPacket implements Packet {

}
