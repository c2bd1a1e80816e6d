/*
 * Packet carrying a single char id at @Order 0, which defaults to '\0'.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class PingMsg implements Packet
{
    @Order(order=0)
    public char id;

    public PingMsg()
    {
        this('\0');
    }
    
    public PingMsg(char id)
    {
        this.id = id;
    }
}
