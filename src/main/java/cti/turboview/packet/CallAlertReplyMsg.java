package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Reply back to a CallAlertMsg.  If successful, a user went timedout he may begin
 * another Call Alert.
 * {p}<b>struct</b>
 * {p}{t true if call alert was issued successfully, otherwise it was denied.
 */
public class CallAlertReplyMsg implements Packet
{
	@Order(order = 0) public boolean success;
	
	/**
	 * Defaults to a denied alert until a reply says otherwise.
	 */
	public CallAlertReplyMsg() {
		this(false);
	}
	
	public CallAlertReplyMsg( boolean success ) {
		this.success = success;
	}

	
}
