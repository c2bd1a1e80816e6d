/*
 * Packet wrapping one FirmwareVersion at @Order 0. The no-arg form supplies a fresh
 * FirmwareVersion instead of null.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.FirmwareVersion;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class RadioFirmwareVersMsg implements Packet
{
    @Order(order=0)
    public FirmwareVersion version;
    
    public RadioFirmwareVersMsg()
    {
        this(new FirmwareVersion());
    }
    
    public RadioFirmwareVersMsg(FirmwareVersion version)
    {
        this.version = version;
    }
}
