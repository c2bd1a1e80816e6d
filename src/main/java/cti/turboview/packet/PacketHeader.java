/*
 * Builds and parses the 11-byte little-endian header that comes before each packet body. The
 * header holds a char magic number, a flag byte, a char uid, an int checksum and a char body
 * length. createPacketHeader reads these fields back from the first 11 bytes of a ByteList and
 * rejects a wrong magic number. constructPacket writes all five fields and then the body, taking
 * the uid from one static counter shared by every instance. setFlag and isFlagSet edit the flag
 * byte with PacketDataFormat masks, and computeChecksum and checkChecksum check a received body
 * against its header.
 */
package cti.turboview.packet;

import cti.turboview.exception.MagicNumberIncorrectException;
import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.util.ByteList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketHeader
{
    public static final char MAGIC_NUMBER = 28527;
    /**
     * 2 magic + 1 flags + 2 uid + 4 checksum + 2 length = 11 bytes, which matches the read offsets
     * 0, 2, 3, 5 and 9 in createPacketHeader.
     */
    public static final int  SIZE = 11;
    /**
     * Static, so all headers draw from one sequence. Being a char, it wraps from 65535 back to 0.
     */
    private static char GUID = 0;

    public char magicNumber;
    public byte bitflags;
    public char uid;
    public int checksum;
    public char length;
    
    /** 
     * Debugger purposes.
     */
    @Override
    public String toString()
    {
        return "MagicNum="+(int)magicNumber+" bitflags="+(int)bitflags+
            " uid="+(int)uid+" checksum="+checksum+" length="+(int)length;
    }
    
    public PacketHeader()
    {
        this((char)0, 0, (char)0);
    }
    
    /**
     * magicNumber is always MAGIC_NUMBER here, and bitflags keeps its default of 0 until setFlag
     * changes it.
     */
    public PacketHeader(char uid, int checksum, char length)
    {
        this.uid = uid;
        this.checksum = checksum;
        this.length = length;
        this.magicNumber = PacketHeader.MAGIC_NUMBER;
    }
    
    public void setFlag(PacketDataFormat format, boolean bit)
    {
        // Setting ORs in every bit of format.value, and clearing ANDs with its complement, so
        // other flags stay untouched.
        if(bit)
            bitflags |= format.value;
        else
            bitflags &= ~format.value;
    }
    
    /**
     * Static version to do checking when headers aren't "created" yet.
     */
    public static boolean isFlagSet(PacketDataFormat format, byte bitFlags)
    {
        // True only when all bits of format.value are present, so a multi-bit mask with just some
        // of its bits set gives false.
        return (format.value & bitFlags) == format.value;
    }
    
    public boolean isFlagSet(PacketDataFormat format)
    {
        return (bitflags & format.value) == (format.value);
    }
    
    public static boolean checkChecksum(PacketHeader header, byte[] payload)
    {
        return computeChecksum(header, payload) == header.checksum;
    }
    
    public static int computeChecksum(PacketHeader header, byte[] payload)
    {
        // Masking with 0xFF adds each byte as 0 to 255, so a byte of 0x80 or above never
        // subtracts. Example: flags 0x01, uid 3 and payload {0x10, 0xFF} give 1 + 2 + 3 + 16 + 255
        // = 277.
        int chksum = header.bitflags & 0xFF;
        
        chksum += payload.length;
        chksum += header.uid;
        
        for(byte b : payload)
        {
            chksum += b & 0xFF;
        }
        
        return chksum;
    }
    
    public static PacketHeader createPacketHeader(ByteList buffer)
    {
        if(buffer.size() < SIZE)
            throw new IllegalArgumentException("Header is "+SIZE+" bytes, "
                    + "had only "+buffer.size()+" in buffer.");
        
        PacketHeader header = new PacketHeader();

        ByteBuffer flip = ByteBuffer.allocate(SIZE);
        // This must match the byte order of constructPacket's ByteList, or the multi-byte fields
        // would be read byte-swapped.
        flip.order(ByteOrder.LITTLE_ENDIAN);

        for(int i = 0; i < SIZE; i++)
        {
            flip.put(buffer.getByte(i));
        }

        // The magic number is checked before any other field is taken, so a misaligned buffer
        // fails at once with MagicNumberIncorrectException.
        char magicNum = flip.getChar(0);

        if(magicNum != MAGIC_NUMBER)
        {
            throw new MagicNumberIncorrectException("Magic number was"
                    + " incorrect in packet header.");
        }

        byte flags = flip.get(2);
        char uid = flip.getChar(3);
        int checksum = flip.getInt(5);  //4 bytes
        char length = flip.getChar(9);

        header.magicNumber = magicNum;
        header.bitflags = flags;
        header.uid = uid;
        header.checksum = checksum;
        header.length = length;

        return header;
    }

    /**
     * The body length is written as a 2-byte char, so anything over 65535 bytes is refused. The
     * checksum follows computeChecksum's formula, but uses the static GUID in place of this.uid.
     */
    public ByteList constructPacket(byte[] packetBytes)
    {
        ByteList buffer = new ByteList(ByteOrder.LITTLE_ENDIAN);

        if(packetBytes.length > Character.MAX_VALUE)
            throw new IllegalArgumentException("Body's length exceeds the "
                    + "maximum value of ushort.");

        int checksum = 0;
        for(byte b : packetBytes)
        {
            checksum += b & 0xFF;
        }
        checksum += this.bitflags & 0xFF;
        checksum += packetBytes.length;
        // Adding GUID, not this.uid, keeps the checksum consistent with the uid actually written
        // two fields later.
        checksum += PacketHeader.GUID;
        
        buffer.addChar(magicNumber);
        buffer.addByte(bitflags);
        buffer.addChar(PacketHeader.GUID);

        buffer.addInt(checksum);
        buffer.addChar((char)packetBytes.length);
        buffer.addRange(packetBytes);

        // Reached only after the length check passes, so an oversize body does not use up a uid.
        ++PacketHeader.GUID;    //Inc even if dropped

        return buffer;
    }

}
