package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** Direction of a call or an audio event. */
public class AUDIOEVENT_DIR {
	@Order(order = 0) public byte id;

	public AUDIOEVENT_DIR() { }
}
