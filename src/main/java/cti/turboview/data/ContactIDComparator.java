/*
 * Applies the same fake-then-DEFAULT tiers as the alphabetical comparator, then orders the
 * remaining contacts by ascending ID, returning the ID difference as the result.
 */
package cti.turboview.data;

import cti.turboview.messaging.Contact;
import cti.turboview.protocol.data.User;

import java.util.Comparator;

public class ContactIDComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact c1, Contact c2) {
		int result = -1;
		User u1 = c1.getUser();
		User u2 = c2.getUser();
		if (c1.fakeContact) result = c2.fakeContact ? 0 : -1;
		else if (c2.fakeContact) result = 1;
		else if (u1 != null && u1.name.equals("DEFAULT")) result = (u2 != null && u2.name.equals("DEFAULT")) ? 0 : -1;
		else if (u2 != null && u2.name.equals("DEFAULT")) result = 1;
		else result = (int) (c1.getID() - c2.getID());
		return result;
	}
	
}
