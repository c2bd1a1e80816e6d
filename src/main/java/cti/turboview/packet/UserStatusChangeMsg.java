/*
 * Packet carrying a batch of UserAvailabilityStruct records together with an isDataCurrent flag.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class UserStatusChangeMsg implements Packet {

	@Order(order = 0)
	public UserAvailabilityStruct[] status;

	@Order(order = 1)
	public boolean isDataCurrent;

    public UserStatusChangeMsg()
    {
        // Starts with an empty array rather than null, so code that loops over status needs no
        // null check.
        this(new UserAvailabilityStruct[0], false);
    }

	public UserStatusChangeMsg(UserAvailabilityStruct[] status, boolean isDataCurrent) {
		this.status = status;
		this.isDataCurrent = isDataCurrent;
	}
}
