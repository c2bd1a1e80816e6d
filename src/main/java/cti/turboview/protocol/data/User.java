package cti.turboview.protocol.data;

import cti.turboview.messaging.Contact;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.serialization.Order;

/**
 * A gateway user: a radio, a talk group, a PC client or the gateway itself. Users are equal when
 * their ids are, so a freshly built User finds the stored one in a map.
 */
public class User {
	@Order(order = 0) public long id;
	@Order(order = 1) public String name = "";
	@Order(order = 2) public boolean isClient;
	@Order(order = 3) public boolean isGateway;
	@Order(order = 4) public boolean isGroup;
	@Order(order = 5) public boolean isAdmin;
	@Order(order = 6) public boolean isBase;
	@Order(order = 7) public boolean isMDC;
	@Order(order = 8) public boolean isMototrboRadio;

	public User() { }

	public User(User other) {
		id = other.id;
		name = other.name;
		isClient = other.isClient;
		isGateway = other.isGateway;
		isGroup = other.isGroup;
		isAdmin = other.isAdmin;
		isBase = other.isBase;
		isMDC = other.isMDC;
		isMototrboRadio = other.isMototrboRadio;
	}

	/** A user with the unknown id 0, flagged as a client. */
	public static User CreateUnknownId() {
		User user = new User();
		user.isClient = true;
		return user;
	}

	public String GetIdString() {
		return Long.toString(id);
	}

	/** The name, or the id where the name is empty. */
	public String getFilteredName() {
		return (name == null || name.equals("")) ? GetIdString() : name;
	}

	/** The same label as the user's contact shows. */
	public String toDisplayString() {
		Contact contact = new Contact();
		contact.set(UserAvailabilityStatus.AVAILABLE(), 0L, this, 0, 0);
		return contact.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && ((User) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "User[" + id + ", " + name + "]";
	}
}
