/*
 * Packet with one @Order-numbered boolean, enabled, which defaults to false.
 * PacketHelper.constructScanStateMessage builds it.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class ScanStateMsg implements Packet
{
    @Order(order=0)
    public boolean enabled;
    
    public ScanStateMsg()
    {
        this(false);
    }
    
    public ScanStateMsg(boolean enabled)
    {
        this.enabled = enabled;
    }
}
