/*
 * A serialized audio format record of sample rate, sample width and compression, in that order.
 */
package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** Sample rate, sample width and compression of an audio stream. */
public class PCMAudioFormat {
	@Order(order = 0) public char sampleRate;
	@Order(order = 1) public char bitsPerSample;
	/**
	 * The char fields hold 0 to 65535, so any rate up to 65535 fits.
	 */
	@Order(order = 2) public AudioFormatCompression compression;

	public PCMAudioFormat() {
		// The default is 11025 Hz, 16-bit, uncompressed.
		this((char) 11025, (char) 16, AudioFormatCompression.NONE());
	}

	public PCMAudioFormat(char sampleRate, char bitsPerSample, AudioFormatCompression compression) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.compression = compression;
	}
}
