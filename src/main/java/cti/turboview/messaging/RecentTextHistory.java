/*
 * Keeps an in-memory, process-wide record of recent text messages grouped by User. getHandle
 * lazily creates the single instance under a lock, and every map access is synchronized on the map
 * itself. logTextMessage files each message under both its sender and its receiver in call order,
 * and the readers return the last entry or copies of the keys and lists.
 */
package cti.turboview.messaging;

import android.util.Log;

import cti.turboview.data.Constants;
import cti.turboview.protocol.data.TextHistoryEvent;
import cti.turboview.protocol.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class RecentTextHistory
{
	private static final Object singletonLock = new Object();
	private static RecentTextHistory singleton;
	
	public final static RecentTextHistory getHandle() {
		synchronized (singletonLock) {
			if (singleton == null)
				singleton = new RecentTextHistory();
		}
		return singleton;
	}
	/**
	 * Keys rely on User's equals and hashCode; each list is in insertion order, oldest first.
	 */
	private HashMap<User, List<TextMessage> > messages;
	private RecentTextHistory() {
		messages = new HashMap<User,List<TextMessage>>();
	}
	
	public TextMessage getMostRecentText(User key) {
		synchronized(messages) {
			List<TextMessage> msgs = messages.get(key);
			if ((msgs != null) && (msgs.size() > 0)) {
				// The last element is the most recently logged message, not necessarily the latest
				// timestamp.
				return msgs.get(msgs.size()-1);
			}
		}
		return null;
	}
	
	public Iterator<User> getEntries() {
		synchronized(messages) {
			return new ArrayList<User>(messages.keySet()).iterator();
		}
	}
	
	/**
	 * Returns a copy of the stored list, taken under the lock, or null for an unknown user.
	 */
	public List<TextMessage> getConversation(User user) {
		synchronized(messages) {
			List<TextMessage> msgs = messages.get(user);
			return msgs == null ? null : new ArrayList<TextMessage>(msgs);
		}
	}
	
	public void logTextMessage(TextHistoryEvent msg) {
		TextMessage newMsg = new TextMessage(msg.toUser , msg.user, msg.text, msg.timestamp);
		List<TextMessage> msgs;
		synchronized(messages) {
			
			Log.e("RecentTextHistory", "Logging text from " + msg.user.name + ":" + msg.user.id + " to " + msg.toUser.name + ":" + msg.toUser.id);
			msgs = messages.get(newMsg.getSender());
			List<TextMessage> msgsToUser = messages.get(newMsg.getReceiver());
			if (msgs == null) {
				msgs = new ArrayList<TextMessage>();
				messages.put(newMsg.getSender(), msgs);
			}

			if (msgsToUser == null) {
				msgsToUser = new ArrayList<TextMessage>();
				messages.put(newMsg.getReceiver(), msgsToUser);
			}
			
			// The oldest entry is dropped only when a list already exceeds MAX_TEXTS, so a list
			// settles at MAX_TEXTS + 1 entries: at MAX_TEXTS it grows by one, and above it one is
			// removed and one added.
			if (msgs.size() > Constants.MAX_TEXTS) {
				msgs.remove(0);
			}
			if (msgsToUser.size() > Constants.MAX_TEXTS) {
				msgsToUser.remove(0);
			}
			// If sender and receiver map to the same key, both variables hold one list and the
			// message is added to it twice.
			msgsToUser.add(newMsg);
			msgs.add(newMsg);
		}
	}
}
