/*
 * Packet carrying one HistoryEvent at @Order 0. The no-arg constructor supplies a fresh
 * HistoryEvent rather than leaving the field null.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.HistoryEvent;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class RemoveHistoryEventMsg implements Packet
{
    @Order(order=0)
    public HistoryEvent historyEvent;
    
    public RemoveHistoryEventMsg()
    {
        this(new HistoryEvent());
    }
    
    public RemoveHistoryEventMsg(HistoryEvent historyEvent)
    {
        this.historyEvent = historyEvent;
    }

}
