package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** An event of the gateway's history: its id, the user it came from and when (100 ns ticks). */
public class HistoryEvent {
	@Order(order = 0) public long eventID;
	@Order(order = 1) public User user = User.CreateUnknownId();
	@Order(order = 2) public long timestamp;

	public HistoryEvent() { }
}
