/*
 * Packet pairing one RadioConstants.INDICATOR_ID with a byte state. Unlike the sibling messages,
 * its fields carry no @Order annotation, and the default state is -1.
 */
package cti.turboview.packet;

import cti.turboview.data.RadioConstants;

import protocol.packet.Packet;

public class IndicatorUpdateMsg implements Packet
{   
    public RadioConstants.INDICATOR_ID ind_id;
    public byte state;

    public IndicatorUpdateMsg()
    {
        this(new RadioConstants.INDICATOR_ID(), (byte)-1);
    }
    
    public IndicatorUpdateMsg(RadioConstants.INDICATOR_ID ind_id, byte state)
    {
        this.ind_id = ind_id;
        this.state = state;
    }
}
