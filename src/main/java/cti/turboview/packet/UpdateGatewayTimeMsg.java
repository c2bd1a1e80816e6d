/*
 * Packet holding one long time value at Order position 0, which the no-argument constructor sets
 * to 0.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class UpdateGatewayTimeMsg implements Packet {

	@Order(order = 0)
	public long dateTime;

	public UpdateGatewayTimeMsg() {
		this.dateTime = 0;
	}
}
