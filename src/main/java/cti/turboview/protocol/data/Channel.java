/*
 * Serialized in the order id, name, visible, type; the defaults leave no null, so an unset channel
 * is visible and analog.
 */
package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** A radio channel inside a zone. */
public class Channel {
	@Order(order = 0) public char id;
	@Order(order = 1) public String name = "";
	@Order(order = 2) public boolean visible = true;
	@Order(order = 3) public CHANNEL_TYPE channelType = CHANNEL_TYPE.ANALOG();

	public Channel() { }
}
