/*
 * Packet of seven @Order-numbered fields, 0 to 6: a LoginReply result, a User, a byte
 * trialTimeout, a UserAccount and three ints for the server's major, minor and build version.
 */
package cti.turboview.packet;

import cti.turboview.packet.enums.LoginReply;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.data.UserAccount;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class LoginReplyMsg implements Packet
{
    @Order(order=0)
    public LoginReply response;
    @Order(order=1)
    public User user;
    @Order(order=2)
    public byte trialTimeout;
    @Order(order=3)
    public UserAccount account;
    @Order(order=4)
    public int serverMajorVersion;
    @Order(order=5)
    public int serverMinorVersion;
    @Order(order=6)
    public int serverBuildVersion;
    
    /**
     * Defaults to LoginReply.INVALID_ACCOUNT() with fresh User and UserAccount objects and
     * trialTimeout 0. Each version part is -1, so none of the object fields starts null.
     */
    public LoginReplyMsg()
    {
        this(LoginReply.INVALID_ACCOUNT(),
                new User(),
                (byte)0,
                new UserAccount(),
                -1,
                -1,
                -1);
    }
    
    /**
     * Stores each argument exactly as given, with no null or range check.
     */
    public LoginReplyMsg(LoginReply response,
            User user,
            byte trialTimeout,
            UserAccount account,
            int serverMajorVersion,
            int serverMinorVersion,
            int serverBuildVersion)
    {
        this.response = response;
        this.user = user;
        this.trialTimeout = trialTimeout;
        this.account = account;
        this.serverMajorVersion = serverMajorVersion;
        this.serverMinorVersion = serverMinorVersion;
        this.serverBuildVersion = serverBuildVersion;
    }
}
