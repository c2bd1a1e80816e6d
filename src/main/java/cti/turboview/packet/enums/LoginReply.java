/*
 * Wraps the one-byte login result; the factories build the five codes 0 to 4, and toString names
 * them.
 */
package cti.turboview.packet.enums;

import cti.turboview.serialization.Order;

/** The gateway's answer to a login; compared by A_value. */
public class LoginReply {
	/**
	 * Compare this byte rather than the objects, since each factory call makes a new instance.
	 */
	@Order(order = 0) public byte A_value;

	public LoginReply() { }

	private LoginReply(int value) {
		A_value = (byte) value;
	}

	public static LoginReply SUCCESS() { return new LoginReply(0); }
	public static LoginReply SUCCESS_TRIAL() { return new LoginReply(1); }
	public static LoginReply INVALID_ACCOUNT() { return new LoginReply(2); }
	public static LoginReply INCORRECT_VERSION() { return new LoginReply(3); }
	public static LoginReply NO_CONNECTION() { return new LoginReply(4); }

	@Override
	public String toString() {
		String[] names = { "SUCCESS", "SUCCESS_TRIAL", "INVALID_ACCOUNT", "INCORRECT_VERSION", "NO_CONNECTION" };
		// A code outside 0 to 4, negative bytes included, prints as its raw number, e.g.
		// LoginReply(7).
		return A_value >= 0 && A_value < names.length ? names[A_value] : "LoginReply(" + A_value + ")";
	}
}
