package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Notify gateway that client wants a list of historical data commencing from a timestamp. <br>
 * <br>
 * <b>struct</b> : {<br>
 * <br>
 * {p}{t long start - start date in which to begin search <br>
 * {p}{t int count - number of entries to search for<br>
 * {p}{t boolean searchForward - true if searching forward in time<br>
 * {p}{t byte[] data - variable length data<br>
 */
public class GetPreviousHistoryEventsMsg  implements Packet
{
	@Order(order = 0) public long start;
	@Order(order = 1) public int count;
	@Order(order = 2) public boolean searchForward;
	/**
	 * Variable-length data that defaults to an empty array.
	 */
	@Order(order = 3) public byte[] data;
	
	/**
	 * Defaults to start 0, count 0 and a backward search.
	 */
	public GetPreviousHistoryEventsMsg() {
		this(0, 0, false, new byte[0]);
	}
	
	public GetPreviousHistoryEventsMsg( long start, int count, boolean searchForward, byte[] data ) {
		this.start = start;
		this.count = count;
		this.searchForward = searchForward;
		this.data = data;
	}
}
