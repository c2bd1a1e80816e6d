/*
 * Packet of ten @Order-numbered login fields: license type, user and pass, computer user and name,
 * an ip array, a MAC string, client major and minor versions, and a receive
 * AudioFormatCompression. Both constructors end in the nine-argument one, which always resets
 * recieveFormat.
 */
package cti.turboview.packet;

import cti.turboview.packet.enums.LicenseType;
import cti.turboview.protocol.data.AudioFormatCompression;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class LoginRequest implements Packet
{
    @Order(order=0)
    public LicenseType license_type;
    @Order(order=1)
    public String user = "";
    @Order(order=2)
    public String pass = "";
    @Order(order=3)
    public String computerUser = "";
    @Order(order=4)
    public String computerName = "";
    @Order(order=5)
    public String[] ip = new String[0];
    @Order(order=6)
    public String macAddress;
    @Order(order=7)
    public int clientMajorVersion;
    @Order(order=8)
    public int clientMinorVersion;
    @Order(order=9)
    public AudioFormatCompression recieveFormat;
    
    /**
     * Every construction path sets recieveFormat to AudioFormatCompression.NONE(). Callers that
     * want another format must assign the field afterwards, as PacketHelper.constructLoginRequest
     * does with OPENGSM.
     */
    public LoginRequest(LicenseType type, String user, String pass, 
            String compUser, String compName, String[] ip, String MacAddress,
            int clientMajorVersion, int clientMinorVersion)
    {
        this.license_type = type;
        this.user = user;
        this.pass = pass;
        this.computerUser = compUser;
        this.computerName = compName;
        this.ip = ip;
        this.macAddress = MacAddress;
        this.clientMajorVersion = clientMajorVersion;
        this.clientMinorVersion = clientMinorVersion;
        recieveFormat = AudioFormatCompression.NONE();
    }

    /**
     * Defaults are the TURBOVUI_DISPATCH license, empty strings, an empty ip array and client
     * version 0.0.
     */
    public LoginRequest()
    {
        this(LicenseType.TURBOVUI_DISPATCH, "", "", "", "",
                new String[0], "", 0, 0);
        
    }
    
    /**
     * Shows only the class name and client version, for example LoginRequest[version=1.4]. The
     * user and pass fields never appear in this text.
     */
    @Override public String toString()
    {
        return this.getClass().getSimpleName()+"[version="+
                clientMajorVersion+"."+clientMinorVersion+"]";
    }

    
}
