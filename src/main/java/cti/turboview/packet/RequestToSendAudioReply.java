/*
 * Packet of five @Order-numbered fields: a success flag, a char sampleRate, an AUDIO_DIRECTION, a
 * target User and an AudioID.
 */
package cti.turboview.packet;

import cti.turboview.packet.enums.AUDIO_DIRECTION;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class RequestToSendAudioReply implements Packet
{
    @Order(order=0)
    public boolean success;
    @Order(order=1)
    public char sampleRate;
    @Order(order=2)
    public AUDIO_DIRECTION audioDir;
    @Order(order=3)
    public User toUser;
    @Order(order=4)
    public AudioID audioID;
    
    /**
     * Defaults are success false, sampleRate '\0', direction DEFAULT() and fresh User and AudioID
     * objects, so none of the object fields starts null.
     */
    public RequestToSendAudioReply()
    {
        this(false, '\0', AUDIO_DIRECTION.DEFAULT(), new User(), new AudioID());
    }
    
    public RequestToSendAudioReply(boolean success, char sampleRate,
            AUDIO_DIRECTION dir, User toUser, AudioID audioID)
    {
        this.success = success;
        this.sampleRate = sampleRate;
        this.audioDir = dir;
        this.toUser = toUser;
        this.audioID = audioID;
    }
}
