package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/** Answer to a PingMsg, carrying its id. */
public class PingReplyMsg implements Packet
{
    @Order(order=0)
    public char id;

    public PingReplyMsg()
    {
    }
}
