package cti.turboview.packet;

import cti.turboview.protocol.data.HistoryEvent;
import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * <b>struct</b>
 * {p}{t User user - Identifies who will be part of the calert event
 */
public class CallAlertHistoryEvent extends HistoryEvent implements Packet
{
	/**
	 * The target user is the only field this class adds to HistoryEvent.
	 */
	@Order(order = 0) public User toUser;
	
	/**
	 * Defaults to an unknown user.
	 */
	public CallAlertHistoryEvent() {
		this( User.CreateUnknownId() );
	}
	
	public CallAlertHistoryEvent( User user ) {
		this.toUser = user;
	}
		
}
