/*
 * Holds the three serialized fields that identify an audio stream, and compares, hashes and prints
 * by all three.
 */
package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** Identifies one audio stream: the sender's MAC, its stream number and its user. */
public class AudioID {
	@Order(order = 0) public long sourceMAC;
	@Order(order = 1) public char sourceStreamID;
	@Order(order = 2) public long sourceUserID;

	public AudioID() { }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioID)) return false;
		AudioID other = (AudioID) o;
		return sourceMAC == other.sourceMAC && sourceStreamID == other.sourceStreamID && sourceUserID == other.sourceUserID;
	}

	@Override
	public int hashCode() {
		// Folds the MAC's 64 bits into 32 as Long.hashCode does, then combines the three parts
		// with factor 31, so equal ids hash alike.
		return (int) (sourceMAC ^ (sourceMAC >>> 32)) * 31 * 31 + sourceStreamID * 31 + Long.hashCode(sourceUserID);
	}

	@Override
	public String toString() {
		return "AudioID[mac=" + sourceMAC + ", stream=" + (int) sourceStreamID + ", user=" + sourceUserID + "]";
	}
}
