/*
 * Packet with no fields, so the message type alone is its whole content.
 */
package cti.turboview.packet;

import protocol.packet.Packet;

public class ServerConnectMsg implements Packet {

	public ServerConnectMsg() {
	}
}
