package cti.turboview.packet.enums;

import cti.turboview.serialization.Order;

/** Kind of audio stream: client to client, client to radio (TX) or radio to client (RX). */
public class AudioStreamType {
	@Order(order = 0) public byte id;

	public AudioStreamType() { }

	private AudioStreamType(int id) {
		this.id = (byte) id;
	}

	public static AudioStreamType TX() { return new AudioStreamType(1); }
}
