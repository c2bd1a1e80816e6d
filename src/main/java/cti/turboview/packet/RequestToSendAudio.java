/*
 * Packet of an AUDIO_DIRECTION, a User and an AudioID, annotated @Order 0 to 2. The no-arg form
 * fills AUDIO_DIRECTION.DEFAULT() and fresh User and AudioID objects, which
 * PacketHelper.constructRequestToSendAudio then partly overwrites.
 */
package cti.turboview.packet;

import cti.turboview.packet.enums.AUDIO_DIRECTION;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.User;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class RequestToSendAudio implements Packet
{
    @Order(order=0)
    public AUDIO_DIRECTION audioDir;
    @Order(order=1)
    public User user;
    @Order(order=2)
    public AudioID audioID;
    
    public RequestToSendAudio()
    {
        this(AUDIO_DIRECTION.DEFAULT(), new User(), new AudioID());
    }
    
    public RequestToSendAudio(AUDIO_DIRECTION dir, User user, AudioID audioID)
    {
        this.audioDir = dir;
        this.user = user;
        this.audioID = audioID;
    }
}
