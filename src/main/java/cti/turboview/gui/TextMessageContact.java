package cti.turboview.gui;

import cti.turboview.messaging.Contact;
import cti.turboview.messaging.RecentTextHistory;
import cti.turboview.messaging.TextMessage;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.data.User;

public class TextMessageContact extends Contact {

	/** Most recently received Instant Text Message for this contact or null if one does 
	 * not exist yet */
	private TextMessage msg; 	

	/**
	 * Most recent message sent or received to/from a contact.
	 */
	public TextMessageContact() {
		// Contact's own placeholder user, so the name and group reads work.
		this(User.CreateUnknownId());
	}
	
	public TextMessageContact(User user)  {
		set(UserAvailabilityStatus.UNAVAILABLE(), 0, user, 0f, 0f);
		
		/* Use the most recent text msg history item from this user */
		if(user != null) {
			RecentTextHistory hist = RecentTextHistory.getHandle();
			// Looked up once here. Later messages must be applied with setTextMessage.
			msg = hist.getMostRecentText(user);
		}
	}
	
	public TextMessageContact(TextMessage txt) {
		set(UserAvailabilityStatus.UNAVAILABLE(), txt.getTimestamp(), txt.getReceiver(), 0f, 0f);
		msg = txt;
	}
	
	/** @param txt The TextMessage object represented by this Contact */
	public void setTextMessage(TextMessage txt) {
		msg = txt;
	}
	
	/** @return The TextMessage object represented by this Contact or 
	 * null if none has been received yet */
	public TextMessage getTextMessage() {
		return msg;
	}

	/** textbox at top of "contact" box */
	public String getTitle() {
		// msg must be non-null here, unlike in getDescription.
		return "From " + filterName(msg.getSender().name,msg.getSender().id) + 
				" on " + msg.getFormattedDate();
	}
	
	private static String filterName(String name, long id) {
		// A null or empty name falls back to the id, e.g. id 42 gives "42".
		if (name == null || name.equals("")) {
			 return id+""; //use the ID value if name null
		}
		return name;
	}

	@Override
	public String getName() {
		// The user must be non-null.
		User user = super.getUser();
		return filterName(user.name,user.id);
	}

	/** subtext displayed under the name of the contact */
	@Override
	public String getDescription() {
		return (msg != null) ? msg.getText() : "";
	}
}
