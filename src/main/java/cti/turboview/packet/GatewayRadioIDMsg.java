package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * <b>struct</b>
 * {p}{t int radioID - the RID used by the gateway to indentify themselves w/ the radio
 */
public class GatewayRadioIDMsg implements Packet
{
	@Order(order = 0) public int radioID;
	
	/**
	 * Defaults to radio id 0.
	 */
	public GatewayRadioIDMsg() { this(0); }
	
	public GatewayRadioIDMsg( int id ) {
		this.radioID = id;
	}
}
