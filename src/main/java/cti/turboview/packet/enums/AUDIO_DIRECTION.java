package cti.turboview.packet.enums;

import cti.turboview.serialization.Order;

/** Direction of a requested audio stream. */
public class AUDIO_DIRECTION {
	@Order(order = 0) public byte id;

	public AUDIO_DIRECTION() { }

	public static AUDIO_DIRECTION DEFAULT() { return new AUDIO_DIRECTION(); }
}
