/*
 * A list entry titled with the channel's name, with an empty description and no bitmap, that keeps
 * the channel and zone so a selection resolves back to both.
 */
package cti.turboview.gui;

import cti.turboview.protocol.data.Channel;
import cti.turboview.protocol.data.Zone;

public class ChannelZoneListItem extends DefaultListItem
	{
	private Zone zone;
	private Channel channel;
	
	public ChannelZoneListItem(Channel channel, Zone zone)
		{
		super(channel.name, "", null);
		this.zone = zone;
		this.channel = channel;
		}
	
	public Channel getChannel() 
		{
		return channel;	
		}

	public Zone getZone()
		{
		return zone;
		}
	}
