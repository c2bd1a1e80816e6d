/*
 * Packet holding a User array at @Order 0, which likewise starts as an empty array rather than
 * null.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class PCUserExUnavailableMsg implements Packet
{
    @Order(order=0)
    public User[] users;
    
    public PCUserExUnavailableMsg()
    {
        users = new User[0];
    }
}
