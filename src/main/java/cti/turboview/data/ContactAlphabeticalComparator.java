/*
 * Sorts contacts: fake ones first, then those whose user is named DEFAULT, then the rest by
 * display name.
 */
package cti.turboview.data;

import cti.turboview.messaging.Contact;
import cti.turboview.protocol.data.User;

import java.util.Comparator;

public class ContactAlphabeticalComparator implements Comparator<Contact> {
	
	String getContactDisplayName(Contact c) {
		// Alias plus the ID in parentheses unless the ID is 0, e.g. alias Bob with ID 7 gives "Bob
		// : (7)".
		return c.getAlias() + ( (c.getID() == 0) ? "" : (" : (" + c.getID() + ")") );
	}

	@Override
	public int compare(Contact c1, Contact c2) {
		
		int result = 0;
		User u1 = c1.getUser();
		User u2 = c2.getUser();
		if (c1.fakeContact) result = c2.fakeContact ? 0 : -1;
		else if (c2.fakeContact) result = 1;
		else if (u1 != null && u1.name.equals("DEFAULT")) result = (u2 != null && u2.name.equals("DEFAULT")) ? 0 : -1;
		else if (u2 != null && u2.name.equals("DEFAULT")) result = 1;
		else {
			String s1 = getContactDisplayName(c1);
			String s2 = getContactDisplayName(c2);
			result = s1.compareTo(s2);
			// The letter rule overrides compareTo only when exactly one name starts with a letter.
			// So "Bob" comes before "2nd", even though digits sort first in String order.
			if (s1.length() > 0 && s2.length() > 0) {
				boolean isLetter1 = Character.isLetter(s1.charAt(0));
				boolean isLetter2 = Character.isLetter(s2.charAt(0));
				if (isLetter1 && !isLetter2) return -1;
				if (!isLetter1 && isLetter2) return 1;
			}
		}
		
		return result;
	}

}
