package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * Provides the client with the name of the gateway.
 * <b>struct</b>
 * {p}{p}</t string name
 */
public class GatewayNameMsg implements Packet
{
	@Order(order = 0) public String name;
	
	/**
	 * Defaults to an empty name, never null.
	 */
	public GatewayNameMsg() {
		this("");
	}
	public GatewayNameMsg( String name ) {
		this.name = name;
	}
}
