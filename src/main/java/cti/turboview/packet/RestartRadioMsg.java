/*
 * Packet with no fields. PacketHelper.constructRebootRadioMessage sends it as is.
 */
package cti.turboview.packet;

import protocol.packet.Packet;

public class RestartRadioMsg implements Packet
{
    public RestartRadioMsg()
    {
        
    }
}
