/*
 * Packet carrying an AudioID and a float position, annotated @Order 0 and 1. The no-arg
 * constructor supplies a fresh AudioID and position 0.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.AudioID;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class HistoryAudioFileStartMsg implements Packet
{
    @Order(order=0)
    public AudioID aid;
    @Order(order=1)
    public float pos;

    public HistoryAudioFileStartMsg()
    {
        this(new AudioID(), 0f);
    }
    
    public HistoryAudioFileStartMsg(AudioID aid, float pos)
    {
        this.aid = aid;
        this.pos = pos;
    }
}
