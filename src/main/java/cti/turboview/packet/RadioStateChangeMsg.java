/*
 * Packet with one @Order-numbered boolean, connected, which defaults to false.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class RadioStateChangeMsg implements Packet
{
    @Order(order=0)
    public boolean connected;
    
    public RadioStateChangeMsg()
    {
        this(false);
    }
    
    public RadioStateChangeMsg(boolean connected)
    {
        this.connected = connected;
    }
}
