/*
 * Packet holding an array of char indicator ids and an array of byte states, annotated @Order 0
 * and 1. The no-arg form starts both arrays empty, and nothing checks that their lengths match.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class IndicatorsUpdateMsg implements Packet
{
    @Order(order=0)
    public char[] ind_id;
    @Order(order=1)
    public byte[] state;

    public IndicatorsUpdateMsg()
    {
        this(new char[0], new byte[0]);
    }
    
    public IndicatorsUpdateMsg(char[] ind_id, byte[] state)
    {
        this.ind_id = ind_id;
        this.state = state;
    }
}
