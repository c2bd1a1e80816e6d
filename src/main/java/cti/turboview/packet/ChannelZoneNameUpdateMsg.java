package cti.turboview.packet;

import cti.turboview.protocol.data.Zone;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Used by clients as they connect or by server permitting 
 * the client can be notified of any possible changes in the user's name.
 * <b>struct</b>
 * {p}{t array of Zone *<i>expensive<i>*, the client will have to store both zone and channel
 */
public class ChannelZoneNameUpdateMsg implements Packet
{
	@Order(order = 0) public Zone[] zones;
	
	/**
	 * The no-arg form leaves zones null, not an empty array.
	 */
	public  ChannelZoneNameUpdateMsg() {
		this( null );
	}
	
	public ChannelZoneNameUpdateMsg( Zone[] zones ) {
		this.zones = zones;
	}
}
