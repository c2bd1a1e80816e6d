/*
 * Wraps the one-byte compression code of an audio format; NONE gives 0 and OPENGSM gives 1, each a
 * new instance.
 */
package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** How audio data is compressed; equal when the values are. */
public class AudioFormatCompression {
	@Order(order = 0) public byte value;

	public AudioFormatCompression() { }

	private AudioFormatCompression(int value) {
		this.value = (byte) value;
	}

	public static AudioFormatCompression NONE() {
		return new AudioFormatCompression(0);
	}

	public static AudioFormatCompression OPENGSM() {
		return new AudioFormatCompression(1);
	}

	/**
	 * Value equality lets factory results match decoded ones, and hashCode returns the byte, so
	 * equal codes hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof AudioFormatCompression && ((AudioFormatCompression) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
