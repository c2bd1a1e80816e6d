/*
 * Packet of a User, the text and a long time, annotated @Order 0 to 2. Defaults are
 * User.CreateUnknownId(), empty text and time 0.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class ReceiveTextMsg implements Packet
{
    @Order(order=0)
    public User user;
    @Order(order=1)
	public String text;
    @Order(order=2)
	public long time;
    
    public ReceiveTextMsg()
    {
        this(User.CreateUnknownId(), "", 0);
    }
    
    public ReceiveTextMsg(User user, String text, long time)
    {
        this.user = user;
        this.text = text;
        this.time = time;
    }
}
