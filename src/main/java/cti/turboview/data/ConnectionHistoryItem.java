/*
 * Record of one gateway connection: credentials, an IP string, a display name and the server's
 * major and minor version, with @Order indices 0 to 5 on the fields. Two items are equal when IP,
 * user and password match, whatever their names or versions.
 */
package cti.turboview.data;

import cti.turboview.serialization.Order;

public class ConnectionHistoryItem {
	@Order(order=0)
	public String user;
	@Order(order=1)
	public String password;
	@Order(order=2)
	public String ip;
	@Order(order=3)
	public int serverMajorVersion;
	@Order(order=4)
	public int serverMinorVersion;
	@Order(order=5)
	public String gatewayName;
	
	public ConnectionHistoryItem() {
		this("", "", "", "");
	}
	
	/**
	 * Constructor that assumes the client's version numbers are the connection version numbers
	 */
	public ConnectionHistoryItem(String name, String user, String pass, String ip) {
		this.gatewayName = name;
		this.user = user;
		this.password = pass;
		this.ip = ip;
		// Versions are copied from the client values in Constants at construction; later changes
		// to those statics do not reach an existing item.
		serverMajorVersion = Constants.CLIENT_MAJOR;
		serverMinorVersion = Constants.CLIENT_MINOR;
	}
	
	public int serverMajorVersion() {
		return this.serverMajorVersion;
	}

	public int serverMinorVersion() {
		return this.serverMinorVersion;
	}
	
	public String getUsername() {
		return user;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public String getGatewayName() {
		return gatewayName;
	}
	
	public String getIP() {
		return ip;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ConnectionHistoryItem) {
			ConnectionHistoryItem other = ((ConnectionHistoryItem)o);
			// Calls equals on this item's own fields, so a null ip, user or password here can
			// throw NullPointerException.
			result = (ip.equals(other.ip) && user.equals(other.user) && password.equals(other.password));
		}
		return result;
	}
	
	@Override
	public String toString() {
		String result;
		if (gatewayName != null && !gatewayName.equals("")) {
			result = gatewayName + "(" + ip + ") , " + user;
		} else {
			result = ip + " , " + user;
		}
		return result;
	}

}
