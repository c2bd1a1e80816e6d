/*
 * Packet holding a PCUserEx array at @Order 0, which starts as an empty array rather than null.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.PCUserEx;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class PCUserExAvailableMsg implements Packet
{
    @Order(order=0)
    public PCUserEx[] users;
    
    public PCUserExAvailableMsg()
    {
        users = new PCUserEx[0];
    }
}
