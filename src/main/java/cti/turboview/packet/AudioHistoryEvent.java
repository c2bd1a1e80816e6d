package cti.turboview.packet;

import cti.turboview.protocol.data.AUDIOEVENT_DIR;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.HistoryEvent;
import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * A request to playback an audio recording archived generated from radio audio.  Once the
 * AudioHistoryEvent is decoded by the client, the client will send a request for the AudioData
 * using AudioID.
 * <b>struct</b>
 * {p}{t AudioID aud_id - repeated here for historial purposes, also`
 * {p}{t long event_elapsed - packet to be played back
 * {p}{t AUDIOEVENT_DIR type - type of event either radio to radio or client to client
 * {p}{t User toUser
 * {p}{t int toGroup
 */
public class AudioHistoryEvent extends HistoryEvent implements Packet
{	
	@Order(order = 0) public AudioID audio_id;
	@Order(order = 1) public long event_elapse;
	@Order(order = 2) public AUDIOEVENT_DIR audio_dir;
	@Order(order = 3) public User toUser;
	@Order(order = 4) public int toGroup;
	
	/**
	 * Defaults to a fresh AudioID, zero elapsed time, an unknown target user and group 0.
	 */
	public AudioHistoryEvent() {
		this( new AudioID(), 0, new AUDIOEVENT_DIR(), User.CreateUnknownId(), 0 );
	}
	
	public AudioHistoryEvent( AudioID aid, long eventelapse, AUDIOEVENT_DIR dir, User toUser, int group ) {
		this.audio_id = aid;
		this.event_elapse = eventelapse;
		this.audio_dir = dir;
		this.toUser = toUser;
		this.toGroup = group;
	}
	
}
