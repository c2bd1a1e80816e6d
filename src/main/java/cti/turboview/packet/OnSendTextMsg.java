/*
 * Packet of five @Order-numbered fields: sender and recipient User, the text, a char tmsid and a
 * long dateTime. The no-arg form fills both users from User.CreateUnknownId(), with empty text,
 * '\0' and 0 for the rest.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class OnSendTextMsg implements Packet
{
    @Order(order=0)
    public User fromUser;
    @Order(order=1)
    public User toUser;
    @Order(order=2)
    public String text;
    @Order(order=3)
    public char tmsid;
    @Order(order=4)
    public long dateTime;
    
    public OnSendTextMsg()
    {
        this(User.CreateUnknownId(), User.CreateUnknownId(),
                "", '\0', 0);
    }
    
    public OnSendTextMsg(User fromUser, User toUser, String text, char tmsid,
            long dateTime)
    {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.text = text;
        this.tmsid = tmsid;
        this.dateTime = dateTime;
    }
}
