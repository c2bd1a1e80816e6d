package cti.turboview.packet;

import cti.turboview.protocol.data.AudioID;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * <b>struct</b>
 * {p}{t AudioID audioID - unique identifier of an AudioStream coming from either server to client
 * or client to server
 */
public class AudioStreamEnd implements Packet
{
	/**
	 * Carries only the AudioID, so it has to match the id sent in AudioStreamBegin.
	 */
	@Order(order = 0) public AudioID aid;
	
	public AudioStreamEnd() {
		this( new AudioID() );
	}
	
	public AudioStreamEnd( AudioID aid ) {
		this.aid = aid;
	}
}
