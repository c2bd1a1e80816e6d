package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** Direction of a call or an audio event. */
public class CALL_DIRECTION {
	@Order(order = 0) public byte id;

	public CALL_DIRECTION() { }
}
