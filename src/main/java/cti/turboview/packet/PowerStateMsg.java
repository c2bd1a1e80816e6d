/*
 * Packet holding one short power level, which the constructor limits to XCMP_PWR_LEVEL.LOW or
 * HIGH.
 */
package cti.turboview.packet;

import cti.turboview.data.RadioConstants.XCMP_PWR_LEVEL;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class PowerStateMsg implements Packet
{
    @Order(order=0)
    public short level;
    
    public PowerStateMsg()
    {
        // The no-arg form sends 0 through the same check, so it succeeds only when LOW or HIGH
        // equals 0.
        this((short)0);
    }
    
    public PowerStateMsg(short level)
    {
        // Only LOW and HIGH are accepted; any other level throws RuntimeException.
        if(level != XCMP_PWR_LEVEL.LOW && level != XCMP_PWR_LEVEL.HIGH)
            throw new RuntimeException("Unrecognized power option selected.");
        this.level = level;
    }
}
