/*
 * Holds one text with its sender, receiver and raw timestamp, and formats the date once, at
 * construction, into a MM-dd-yy HH:mm:ss string.
 */
package cti.turboview.messaging;

import cti.turboview.protocol.data.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TextMessage {
	private String msg;
	private long timestamp;
	private User toUser;
	private User fromUser;
	String formattedDate;
	private static final DateFormat dateFormatter = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
	public TextMessage( User toUser, User fromUser, String message, long timestamp) {
		this.msg = message;
		this.timestamp = timestamp;
		this.toUser = toUser;
		this.fromUser = fromUser;
		
		// The timestamp counts 100 ns ticks from the start of year 1; shift it to the Unix epoch in milliseconds
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// GregorianCalendar uses Julian dates before 1582, and Julian 3 January of year 1 is the
		// same day as proleptic Gregorian 1 January, so this marks the tick origin.
		c.set(1, Calendar.JANUARY, 3, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		long offsetMilli = -c.getTime().getTime();
		// Dividing ticks by 10000 gives milliseconds; e.g. 621355968000000000 ticks give
		// 62135596800000 ms, which equals offsetMilli and yields Date(0), the Unix epoch, shown in
		// the default time zone.
		formattedDate = dateFormatter.format(new Date(timestamp/10000 - offsetMilli));
	}
	
	public User getSender(){
		return fromUser;
	}
	
	public User getReceiver(){
		return toUser;
	}
	
	public String getFormattedDate()
	{
		return formattedDate;
	}
	
	public String getText() {
		return msg;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public String toString() {
		return msg;
	}
}
