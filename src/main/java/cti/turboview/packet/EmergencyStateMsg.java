/*
 * Packet with a single boolean flag as its only ordered field; built without arguments, it starts
 * as false.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * <b>struct</b>
 * {p}{t boolean enabled
 */
public class EmergencyStateMsg implements Packet
{
	@Order(order = 0) public boolean enabled;
	
	public EmergencyStateMsg() { this( false ); }
	
	public EmergencyStateMsg( boolean enabled ) {
		this.enabled = enabled;
	}
}
