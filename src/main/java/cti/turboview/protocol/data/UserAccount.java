package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** A gateway account, as the login reply and the gateway settings carry it. */
public class UserAccount {
	@Order(order = 0) public String username = "";
	@Order(order = 1) public boolean isAdmin;

	public UserAccount() { }
}
