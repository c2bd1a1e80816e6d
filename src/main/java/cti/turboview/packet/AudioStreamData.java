package cti.turboview.packet;

import cti.turboview.protocol.data.AudioID;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Always sent by the server with a full audio chunk (PCM format) with a variable length size.  Generation of the chunk
 * is not controlled by the server and can take various different forms vary depending on how the information was transmitted
 * by the radio or in the case of TCB to TCB calls, they are arbitrarily sized.
 * <p>
 * <b>struct</b> {
 * <p>{t AudioID aid - the originator of the AudioStreamData (see AudioID)
 * <p>{t char idx - the callback iteration, used for packet serialization afterwards
 * <p>{t []byte chunk - variable length chunk of data
 * <p>}
 */
public class AudioStreamData implements Packet
{
	@Order(order = 0) public AudioID aid;
	/**
	 * A char is unsigned 16-bit, so idx runs from 0 to 65535.
	 */
	@Order(order = 1) public char idx;
	@Order(order = 2) public byte[] data;

	public AudioStreamData() {
		// The default chunk is one byte long, never empty.
		this(new AudioID(), (char)0, new byte[1]);
	}
	
	public AudioStreamData( AudioID aid, char idx, byte[] data ) {
		this.aid = aid;
		this.idx = idx;
		this.data = data;
	}
	
	@Override
	public String toString() {
		// idx is cast to int so it prints as a number; 65 would otherwise print as "A".
		return "AudioStreamData[idx=" + (int) idx + ", length=" +data.length+ "]";
	}
}
