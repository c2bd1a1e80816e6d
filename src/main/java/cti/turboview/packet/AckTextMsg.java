package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Acknowledges to the client if a TextMessage was sent successfully.
 * <b>struct</b>
 * {p}{t true if text message was successfully sent to the user, false otherwise
 * {p}{t User user info who was intended to receive the message
 * {p}{t char tmsid of the user
 */
public class AckTextMsg implements Packet{
	@Order(order = 0) public boolean success;
		@Order(order = 1) public User user;
		@Order(order = 2) public char tmsid;
	
		public AckTextMsg() {
			// Defaults to success with an unknown user and tmsid 0; a char holds 0 to 65535.
			this(true, User.CreateUnknownId(), (char)0);
		}
		public AckTextMsg( boolean success, User user, char id ) {
			this.success = success;
			this.user = user;
			this.tmsid = id;
		}
}
