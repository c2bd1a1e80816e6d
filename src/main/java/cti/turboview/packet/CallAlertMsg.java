package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * <b>struct</b>
 * {p}{t User destination - who to send a call alert to, which is encoded in a TMS buffer
 */
public class CallAlertMsg implements Packet
{
	/**
	 * The destination user is the only serialized field.
	 */
	@Order(order = 0)
	public User user;

	public CallAlertMsg() {
		this( User.CreateUnknownId() );	
	}
	
	public CallAlertMsg( User destination ) {
		this.user = destination;
	}
	
	
}
