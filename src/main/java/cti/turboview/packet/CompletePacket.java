/*
 * Pairs a packet header with a body packet and turns them into the bytes to send. getBytes
 * serializes the body in the given byte order, gzips it when the header has the COMPRESSED flag,
 * and hands the result to the header to build the full packet.
 */
package cti.turboview.packet;

import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.serialization.CompactSerializer;
import cti.turboview.util.ByteList;
import cti.turboview.util.GZIPUtil;

import java.io.IOException;
import java.nio.ByteOrder;

import protocol.packet.NullPacket;
import protocol.packet.Packet;

public class CompletePacket {
	public Packet packet;
	public PacketHeader header;
	
	public CompletePacket(){
		this(new PacketHeader(), new NullPacket());
	}
	
	public CompletePacket(PacketHeader header, Packet packet) {
		this.packet = packet;
		this.header = header;
	}
	
	public byte[] getBytes(ByteOrder order) throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		// A NullPacket skips serialization and passes an empty body to constructPacket.
		byte[] body = new byte[0];
		if ( !(packet instanceof NullPacket) ) {
			System.out.println(packet);
			body = CompactSerializer.SerializeClass(packet, order);
			if( header.isFlagSet(PacketDataFormat.COMPRESSED)) {
				System.out.println("GZIP'ing body, as compressed flag was set in header.......");
				try {
					// If compression throws, the stack trace is printed and the uncompressed body
					// is used.
					body = GZIPUtil.gzipCompressData(body);
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("DONE COMPRESSING PACKET. (length="+body.length+")");
			}
		}
		
		ByteList list = header.constructPacket(body);
		return list.array();
	}
}
