/*
 * A serialized zone record followed by its channels as a tagged array; the defaults give an empty
 * name, visible and no channels.
 */
package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** A radio zone and its channels. */
public class Zone {
	@Order(order = 0) public char id;
	@Order(order = 1) public String name = "";
	@Order(order = 2) public boolean visible = true;
	@Order(order = 3) public Channel[] channels = new Channel[0];

	public Zone() { }
}
