/*
 * Static factories that each wrap one message object in a CompletePacket, with a fresh
 * PacketHeader whose COMPACT_SERIALIZED flag is set. Every call builds its own header, so uid,
 * checksum and length keep the zero values from PacketHeader's no-arg constructor;
 * PacketHeader.constructPacket computes the wire uid, checksum and length from the body bytes.
 * Some factories use the two-argument CompletePacket constructor, while others fill a no-arg
 * CompletePacket field by field. The login factory also gathers device identity from Constants and
 * AndroidUtil.
 */
package cti.turboview.packet;

import android.util.Log;

import cti.turboview.data.Constants;
import cti.turboview.data.RadioConstants.PressButtonInfo.PUI_STATE;
import cti.turboview.data.RadioConstants.XCMP_PWR_LEVEL;
import cti.turboview.packet.enums.AUDIO_DIRECTION;
import cti.turboview.packet.enums.AudioStreamType;
import cti.turboview.packet.enums.LicenseType;
import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.protocol.data.AudioFormatCompression;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.PCMAudioFormat;
import cti.turboview.protocol.data.User;
import cti.turboview.util.AndroidUtil;

public class PacketHelper
{
    public static CompletePacket constructSendTextMessage(User user, String message)
    {
        PacketHeader header = new PacketHeader();
        // bitflags starts at 0, so setting this one flag leaves every other bit clear.
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);

        SendTextMsg st = new SendTextMsg(user, message); 

        return new CompletePacket(header, st);
    }
    
    public static CompletePacket constructMonitorStateMessage(boolean onOrOff)
    {
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);

        MonitorStateMsg monitorState = new MonitorStateMsg(onOrOff); 

        return new CompletePacket(header, monitorState);
    }
    
    public static CompletePacket constructScanStateMessage(boolean onOrOff)
    {
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);

        ScanStateMsg scanState = new ScanStateMsg(onOrOff); 

        return new CompletePacket(header, scanState);
    }
    
    public static CompletePacket constructRebootRadioMessage()
    {
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);

        RestartRadioMsg rebootMsg = new RestartRadioMsg();

        return new CompletePacket(header, rebootMsg);
    }
    
    /**
     * Channel and zone pass into ChannelZoneStateMsg unchanged, as chars.
     */
    public static CompletePacket constructChangeChannelMsg(char channel, char zone)
    {
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);

        ChannelZoneStateMsg changeChannel = new ChannelZoneStateMsg(channel, zone); 

        return new CompletePacket(header, changeChannel);
    }
    
    public static CompletePacket constructPowerStateMessage(boolean highOrLow)
    {
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
        
        // PowerStateMsg throws on anything but LOW or HIGH.
        short option = highOrLow ? XCMP_PWR_LEVEL.HIGH : XCMP_PWR_LEVEL.LOW;
        
        // The ternary only ever yields HIGH or LOW, so a boolean caller cannot reach
        // PowerStateMsg's exception.
        PowerStateMsg powerStateMsg = new PowerStateMsg(option);
        return new CompletePacket(header, powerStateMsg);
    }
    
    /**
     * Wraps one encoded audio chunk together with its AudioID and a char sequence number.
     */
    public static CompletePacket constructAudioData(AudioID audioID, char seqNum, byte[] encodedData)
    {
        //TODO::check if the header should be in compact serialized format.
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
        
        AudioStreamData audioStreamData = new AudioStreamData(audioID, seqNum, encodedData);
        return new CompletePacket(header, audioStreamData);
    }
    
    /**
     * Shared by constructLongPress and constructShortPress, which differ only in the PUI_STATE
     * byte they pass.
     */
    private static final CompletePacket constructPressButtonPacket(short id, byte state)
    {
        CompletePacket packet = new CompletePacket();
        
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
        packet.header = header;
        
        PressButtonMsg msg = new PressButtonMsg(id, state);
        packet.packet = msg;
        
        // Every constructed button press is logged at error level through android.util.Log, under
        // the tag PACKET HELPER.
        Log.e("PACKET HELPER", "Construct PressButtonMsg : " + msg.id + " " + msg.state);
        
        return packet;
    }
    
    public static CompletePacket constructLongPress(short id)
    {
        return constructPressButtonPacket(id, PUI_STATE.LONG_PRESS);
    }
    
    public static CompletePacket constructShortPress(short id)
    {
        return constructPressButtonPacket(id, PUI_STATE.SHORT_PRESS);
    }
    
    /**
     * Same header setup as the other factories, but the end-of-stream message is attached field by
     * field to a no-arg CompletePacket.
     */
    public static CompletePacket constructAudioStreamEnd(AudioID audioID)
    {
        AudioStreamEnd ase = new AudioStreamEnd(audioID);
        CompletePacket packet;
        
        packet = new CompletePacket();
        
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
        packet.header = header;
        packet.packet = ase;
        
        return packet;
    }
    
    
    /**
     * Starts from LoginRequest's defaults and overrides every field except ip, which stays an
     * empty array. The receive format changes from NONE to OPENGSM and the license from
     * TURBOVUI_DISPATCH to TURBOVUI_SOLO. The client versions and the MAC string come from
     * Constants.
     */
    public static CompletePacket constructLoginRequest(String username, String pass)
    {
        CompletePacket packet = new CompletePacket();
        
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
        packet.header = header;
        
        LoginRequest request = new LoginRequest();
        request.recieveFormat = AudioFormatCompression.OPENGSM();
        // computerName is always the fixed string Android, whatever the device.
        request.computerName = "Android";
        request.computerUser = getComputerUserName();
        
        request.user = username;
        request.pass = pass;
        request.license_type = LicenseType.TURBOVUI_SOLO;
        request.clientMajorVersion = Constants.CLIENT_MAJOR;
        request.clientMinorVersion = Constants.CLIENT_MINOR;
        
        request.macAddress = Constants.STR_MAC;
        
        packet.packet = request;
        
        return packet;
    }
    
    private static String getComputerName()
    {
        final long compID = Constants.getMac();
        return ""+compID;
    }
    
    /**
     * Falls back to mobile_user when AndroidUtil.GetSDKName() returns null, an empty string or
     * UNKNOWN, so the result is never null or empty.
     */
    private static String getComputerUserName()
    {
        String userName = AndroidUtil.GetSDKName();
        if( userName == null || userName.equals("") ||
                userName.equals("UNKNOWN"))
        {
            userName = "mobile_user";
        }
        return userName;
    }
    
    
    /**
     * Starts from RequestToSendAudio's defaults, so audioDir is set explicitly to
     * AUDIO_DIRECTION.DEFAULT() while user and audioID are overwritten.
     */
    public static CompletePacket constructRequestToSendAudio(User user, long recieverMAC, AudioID aid)
    {
        //TODO::check if the header should be in compact serialized format.
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
        
        RequestToSendAudio request = new RequestToSendAudio();
        request.user = user;
        request.audioID = aid;
        request.audioDir = AUDIO_DIRECTION.DEFAULT();
        
        return new CompletePacket(header, request);
    }
    
    /**
     * Copies the format, both users, the group and the AudioID into a no-arg AudioStreamBegin.
     * crossMuteId is then fixed to 0 and type to AudioStreamType.TX(), so every stream begun here
     * has the TX type.
     */
    public static CompletePacket constructAudioStreamBegin(long recieverMAC, PCMAudioFormat format,
            AudioID aid, User fromUser, User toUser, int recGroup)
    {
        //TODO::check if the header should be in compact serialized format.
        PacketHeader header = new PacketHeader();
        header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
        
        AudioStreamBegin begin = new AudioStreamBegin();
        begin.audioFormat = format;
        begin.fromUser = fromUser;
        begin.toUser = toUser;
        begin.radioGroup = recGroup;
        begin.aid = aid;
        begin.crossMuteId = 0;
        begin.type = AudioStreamType.TX();
        
        return new CompletePacket(header, begin);
    }
}
