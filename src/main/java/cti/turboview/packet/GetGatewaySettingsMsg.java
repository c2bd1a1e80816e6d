package cti.turboview.packet;

import protocol.packet.Packet;

/** Asks the gateway for its settings. */
public class GetGatewaySettingsMsg implements Packet
{
    public GetGatewaySettingsMsg()
    {
    }
}
