/*
 * Record of one user's availability: a status, a last-update time, the user, and a latitude and
 * longitude pair, with Order positions 0 to 4 fixing the field sequence. UserStatusChangeMsg
 * carries an array of these records.
 */
package cti.turboview.packet;

import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

public class UserAvailabilityStruct {

	@Order(order = 0)
	public UserAvailabilityStatus userStatus;

	@Order(order = 1)
	public long lastUpdated;

	@Order(order = 2)
	public User user;

	@Order(order = 3)
	public float latitude;

	@Order(order = 4)
	public float longitude;

    public UserAvailabilityStruct()
    {
        this(new UserAvailabilityStatus(), Long.MIN_VALUE, User.CreateUnknownId(),0f, 0f);
    }

	public UserAvailabilityStruct(UserAvailabilityStatus userStatus, long lastUpdated, User user, float latitude, float longitude){
        this.userStatus = userStatus;
        this.lastUpdated = lastUpdated;
        this.user = user;
        this.latitude = latitude;
        this.longitude = longitude;
	}

	/**
	 * Prints only the status and the user, so two records that differ only in time or coordinates
	 * print alike.
	 */
	public String toString(){
		return "UserAvailabilityStruct: "+userStatus+" "+user;
	}
}
