package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** A user logged in on a PC client, with the time of that login. */
public class PCUserEx extends User {
	@Order(order = 0) public long loginTime;

	public PCUserEx() { }
}
