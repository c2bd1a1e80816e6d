package cti.turboview.packet;

/** The gateway's settings, sent in answer to GetGatewaySettingsMsg. */
public class GatewaySettingsReplyMsg extends GatewaySettingsMsg
{
    public GatewaySettingsReplyMsg()
    {
    }
}
