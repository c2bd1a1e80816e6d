/*
 * Packet with one @Order-numbered boolean, enabled, which defaults to false.
 * PacketHelper.constructMonitorStateMessage builds it from a single on/off argument.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class MonitorStateMsg implements Packet
{
    @Order(order=0)
    public boolean enabled;
    
    public MonitorStateMsg()
    {
        this(false);
    }
    
    public MonitorStateMsg(boolean enabled)
    {
        this.enabled = enabled;
    }
}
