/*
 * Message carrying a text string addressed to one user, with the recipient at Order position 0 and
 * the text at position 1.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class SendTextMsg implements Packet {

	@Order(order = 0)
	public User toUser;

	@Order(order = 1)
	public String text;

	public SendTextMsg() {
		this(User.CreateUnknownId(), "");
	}

	public SendTextMsg(User user, String text) {
		this.toUser = user;
		this.text = text;
	}
}
