package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Whenever the client (control head) makes a Zone or Channel change, server is notified
 * and replies back with the same information.
 * <b>struct</b>
 * {p}{t char channelID
 * {p}{t char zone
 */
public class ChannelZoneStateMsg implements Packet
{
	/**
	 * Both ids are unsigned 16-bit chars that default to 0.
	 */
	@Order(order = 0) public char channelID;
	@Order(order = 1) public char zoneID;
	
	public ChannelZoneStateMsg() {
		this( (char)0, (char)0 );
	}
	
	public ChannelZoneStateMsg( char channel, char zone ) {
		this.channelID = channel;
		this.zoneID = zone;
	}
	
	
	
}
