package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class PowerStateMsg implements Packet
{
    @Order(order=0)
    public short level;
    
    public PowerStateMsg()
    {
        this((short)0);
    }
    
    public PowerStateMsg(short level)
    {
        // Only 0 and 3 are accepted; any other level throws RuntimeException.
        if(level != 0 && level != 3)
            throw new RuntimeException("Unrecognized power option selected.");
        this.level = level;
    }
}
