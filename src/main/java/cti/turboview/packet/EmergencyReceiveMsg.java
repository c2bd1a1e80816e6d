/*
 * Packet with one ordered User field; the no-argument constructor fills it with
 * User.CreateUnknownId(), so a default-built message has a user.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * <b>struct</b>
 * {p}{t User fromUser
 */
public class EmergencyReceiveMsg implements Packet
{
	@Order(order = 0) public User user;
	
	public EmergencyReceiveMsg() {
		this( User.CreateUnknownId() );
	}
	
	public EmergencyReceiveMsg( User user ) {
		this.user = user;
	}
	
}
