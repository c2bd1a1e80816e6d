package cti.turboview.packet;

import cti.turboview.protocol.data.CALL_DIRECTION;
import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Generated at time of Call Status change which specifies in granular detail 
 * what related radio or system devices is actively transmitting or receiving.
 * {p}<b>struct</b>
 * {p}{p}{t CALL_DIRECTION dir
 * {p}{p}{t User toUser - can be a group
 * {p}{p}{t User fromUser
 * {p}{p}{t int group
 * {p}{p}{t byte priority
 * {p}{p}{t char chan
 * {p}{p}{t char zone
 * {p}{p}{t long timestamp
 *
 */
public class CallStatusChangeMsg implements Packet
{
	@Order(order = 0) public CALL_DIRECTION dir;
	/**
	 * This user can be a group.
	 */
	@Order(order = 1) public User toUser;
	@Order(order = 2) public User fromUser;
	@Order(order = 3) public int group;
	@Order(order = 4) public byte priority;
	/**
	 * chan and zone are unsigned 16-bit chars, so each holds 0 to 65535.
	 */
	@Order(order = 5) public char chan;
	@Order(order = 6) public char zone;
	@Order(order = 7) public long timestamp;
	
	/**
	 * Every field starts at zero or an unknown user.
	 */
	public CallStatusChangeMsg() {
		dir = new CALL_DIRECTION();
		toUser = User.CreateUnknownId();
		fromUser = User.CreateUnknownId();
		group = 0;
		priority = 0;
		chan = 0;
		zone = 0;
		timestamp = 0;
	}
	
}
