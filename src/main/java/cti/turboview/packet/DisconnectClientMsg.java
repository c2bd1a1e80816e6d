/*
 * Packet holding a single User as its only ordered field, defaulting to the unknown-id user from
 * User.CreateUnknownId.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class DisconnectClientMsg implements Packet {

	@Order(order = 0) public User user;
	
	public DisconnectClientMsg() {
		this( User.CreateUnknownId() );
	}
	
	public DisconnectClientMsg( User id ) {
		this.user = id;
	}
}
