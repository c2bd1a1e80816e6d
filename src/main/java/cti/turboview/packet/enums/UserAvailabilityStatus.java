/*
 * Wraps the one-byte availability status; the factories build 0 and 1, a new instance on each
 * call.
 */
package cti.turboview.packet.enums;

import cti.turboview.serialization.Order;

/** A user's availability: 0 available, 1 unavailable, 2 gone. */
public class UserAvailabilityStatus {
	@Order(order = 0) public byte id;

	public UserAvailabilityStatus() { }

	private UserAvailabilityStatus(int id) {
		this.id = (byte) id;
	}

	public static UserAvailabilityStatus AVAILABLE() { return new UserAvailabilityStatus(0); }
	public static UserAvailabilityStatus UNAVAILABLE() { return new UserAvailabilityStatus(1); }

	@Override
	public String toString() {
		// Only 0 prints a name; any other id, such as 2, prints as UNAVAILABLE(2).
		return id == 0 ? "AVAILABLE" : "UNAVAILABLE(" + id + ")";
	}
}
