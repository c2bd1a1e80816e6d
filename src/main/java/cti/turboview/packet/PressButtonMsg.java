/*
 * Packet of a short button id and a byte state, annotated @Order 0 and 1. PacketHelper fills state
 * with PUI_STATE.LONG_PRESS or SHORT_PRESS.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class PressButtonMsg implements Packet
{
    @Order(order=0)
    public short id;
    
    @Order(order=1)
    public byte state;
    
    public PressButtonMsg()
    {
        this((short)0, (byte)0);
    }
    
    public PressButtonMsg(short PUI_ID, byte PUI_STATE)
    {
        this.id = PUI_ID;
        this.state = PUI_STATE;
    }
}
