/*
 * Pairs a User with a TextMessage in a mutable holder; the no-argument constructor leaves both
 * null until the setters fill them.
 */
package cti.turboview.messaging;

import cti.turboview.protocol.data.User;

public class UserTextMessageEntry {
	private User user;
	private TextMessage textMsg;
	public UserTextMessageEntry() {
		this(null, null);
	}
	public UserTextMessageEntry(User user, TextMessage msg) {
		this.user = user;
		this.textMsg = msg;
	}
	public void setTextMessage(TextMessage msg) {
		textMsg = msg;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public User getUser() {
		return user;
	}
	public TextMessage getTextMessage() {
		return textMsg;
	}
}
