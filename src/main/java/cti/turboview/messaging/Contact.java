/*
 * Stores one user's availability status, last update time, User record and GPS position as a list
 * item. Name and alias both come from the User, so setName throws instead of changing them.
 * toString builds the display text from the User's type flags, and equals compares only that text,
 * so contacts with different ids but the same text count as equal.
 */
package cti.turboview.messaging;

import android.graphics.PointF;

import cti.turboview.gui.DefaultListItem;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.data.User;

/**
 * Contact serves as the primary storage object for any client or radio user that
 * we keep record.  Contacts are compared by their display string.
 */
public class Contact extends DefaultListItem {
	private UserAvailabilityStatus status = UserAvailabilityStatus.UNAVAILABLE();
	/**
	 * Starts at Long.MIN_VALUE until set supplies an update time.
	 */
	private long lastUpdated = Long.MIN_VALUE;
	private User user = User.CreateUnknownId();
	/**
	 * x holds latitude and y holds longitude, matching how getLat, getLon and set use them.
	 */
	private PointF gpsCoords =  new PointF(0,0);
	public boolean fakeContact = false;
	public Contact() {
		this("");
	}
	public Contact(boolean bFake) {
		this("");
		// Clears isClient on this contact's own default user, so toString no longer picks the
		// plain-name case for it.
		user.isClient = false;
		fakeContact = bFake;
	}
	
	public Contact(String description) {
		super("", description, null);
	}
	
	public float getLat(){
		return gpsCoords.x;
	}
	
	public float getLon(){
		return gpsCoords.y;
	}
	
	/**
	 * Shares the copy's User object but copies the coordinates into this contact's own PointF.
	 */
	public void set(Contact copy) {
		set(copy.getStatus(), copy.getLastUpdated(), copy.getUser(), copy.gpsCoords.x, copy.gpsCoords.y);
	}
	
	public void set(UserAvailabilityStatus newStatus, long updatedAt, User updatedUser, float latitude, float longitude) {
		status = newStatus;
		lastUpdated = updatedAt;
		user = updatedUser;
		gpsCoords.x = latitude;
		gpsCoords.y = longitude;
	}
		
	public User getUser() {
		return user;
	}
			
	public long getID() { 
		return user.id; 
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public String getAlias() {
		return user.name;
	}
	
	public UserAvailabilityStatus getStatus() {
		return status;
	}
	
	public boolean isAvailable() {
		// Only a status id of 0 counts as available.
		return status.id == 0;
	}
	
	public boolean isAdmin() {
		return user.isAdmin;
	}
	
	public boolean isGroup() {
		return user.isGroup;
	}
	
	@Override
	public String getName() {
		return user.name;
	}
	
	@Override
	public void setName(String newName)
	{
		throw new RuntimeException("Cannot set name field in contact.");
	}
	
	@Override
	public String toString() {
		String str = "Unknown";
		User user = getUser();

		String idstr = user.GetIdString();
		// Each later match overwrites str, so base outranks the earlier cases and id 0 outranks
		// all; a client with id 0 still shows "Unknown".
		if (user.isMDC) {
			str =  idstr + " " +user.name;
		}
		if (user.isMototrboRadio && user.isGroup) {
			str = idstr + " " +user.name;
		}
		if (user.isMototrboRadio) {
			str = idstr + " " +user.name;
		}
		if (user.isClient) {
			str = user.name;
		}
		if (user.isBase) {
			str = idstr + " <Base>";
		}
		if (user.id == 0) {
			str = "Unknown";
		}
		return str.trim();
	}
	
	@Override
	public boolean equals(Object obj) {
		return toString().equals(obj.toString());
	}
}
