/*
 * Wraps the one-byte channel kind; ANALOG gives 0 and DIGITAL gives 1, each a new instance, and
 * with no equals, callers compare id.
 */
package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** Whether a channel is analog or digital. */
public class CHANNEL_TYPE {
	@Order(order = 0) public byte id;

	public CHANNEL_TYPE() { }

	private CHANNEL_TYPE(int id) {
		this.id = (byte) id;
	}

	public static CHANNEL_TYPE ANALOG() {
		return new CHANNEL_TYPE(0);
	}

	public static CHANNEL_TYPE DIGITAL() {
		return new CHANNEL_TYPE(1);
	}
}
