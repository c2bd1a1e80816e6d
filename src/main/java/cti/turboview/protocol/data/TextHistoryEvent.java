package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/** A text that went through the gateway, from {@code user} to {@code toUser}. */
public class TextHistoryEvent extends HistoryEvent implements Packet {
	@Order(order = 0) public User toUser = User.CreateUnknownId();
	@Order(order = 1) public String text = "";

	public TextHistoryEvent() { }
}
