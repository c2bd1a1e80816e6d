/*
 * Packet of seven @Order-numbered display fields: a region byte, the plain text, inverted and bold
 * flags, font align and size bytes, and a long timestamp.
 */
package cti.turboview.packet;

import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class RadioDisplayMsg implements Packet
{
    @Order(order=0)
    public byte region;
    @Order(order=1)
    public String PlainText;
    @Order(order=2)
    public boolean Inverted;
    @Order(order=3)
    public byte FontAlign;
    @Order(order=4)
    public boolean FontBold;
    @Order(order=5)
    public byte FontSize;
    @Order(order=6)
    public long timestamp;

    public RadioDisplayMsg()
    {
        this((byte)0, "", false, (byte)0, false, (byte)0, 0L);
    }
    
    /**
     * Copy constructor that duplicates each field of state. PlainText is shared between the two
     * objects, which String's immutability permits, and a null state throws NullPointerException.
     */
    public RadioDisplayMsg(RadioDisplayMsg state)
    {
        this(state.region, state.PlainText, state.Inverted, state.FontAlign,
                state.FontBold, state.FontSize, state.timestamp);
    }
    
    public RadioDisplayMsg(byte region, String PlainText, boolean Inverted,
            byte FontAlign, boolean FontBold, byte FontSize, long timestamp)
    {
        this.region = region;
        this.PlainText = PlainText;
        this.Inverted = Inverted;
        this.FontAlign = FontAlign;
        this.FontBold = FontBold;
        this.FontSize = FontSize;
        this.timestamp = timestamp;
    }
}
