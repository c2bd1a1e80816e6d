package cti.turboview.packet;

import cti.turboview.protocol.data.AudioID;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/** A chunk of an archived recording, requested by HistoryAudioFileStartMsg. */
public class HistoryAudioFileDataMsg implements Packet
{
    @Order(order=0)
    public AudioID aid = new AudioID();
    @Order(order=1)
    public char idx;
    @Order(order=2)
    public byte[] data = new byte[0];

    public HistoryAudioFileDataMsg()
    {
    }
}
