/*
 * Round-trips protocol packets through the same framing the connection uses and checks that their
 * fields survive. frame writes a header with the compact-serialized flag and an optional
 * compressed flag, followed by the little-endian body. roundTrip reads the header back, checks the
 * length, the checksum and the compressed flag, gunzips the body if it is compressed, deserializes
 * it and requires the exact same class. The tests cover nested objects, arrays holding subclasses,
 * null arrays, inherited fields, compressed binary data and a truncated body. registerTypes has to
 * run first so the deserializer knows the type ids.
 */
package cti.turboview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrerel.cti.TurboViewHelper;

import cti.turboview.exception.InsufficientDataException;
import cti.turboview.packet.AudioStreamData;
import cti.turboview.packet.ChannelZoneNameUpdateMsg;
import cti.turboview.packet.CompletePacket;
import cti.turboview.packet.LoginReplyMsg;
import cti.turboview.packet.PacketHeader;
import cti.turboview.packet.UserAvailabilityStruct;
import cti.turboview.packet.UserStatusChangeMsg;
import cti.turboview.packet.enums.LoginReply;
import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.CHANNEL_TYPE;
import cti.turboview.protocol.data.Channel;
import cti.turboview.protocol.data.PCUserEx;
import cti.turboview.protocol.data.TextHistoryEvent;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.data.UserAccount;
import cti.turboview.protocol.data.Zone;
import cti.turboview.serialization.CompactSerializer;
import cti.turboview.util.ByteList;
import cti.turboview.util.GZIPUtil;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import protocol.packet.Packet;

/** The wire format that connection upkeep, the display, contacts and texts rest on: packets as the gateway sends them. */
public class ProtocolTest {

	@BeforeClass
	public static void registerTypes() {
		TurboViewHelper.getHandle(); // its static block registers the type ids
	}

	/** Frames a packet as the connection writes it, then reads it back as the connection does. */
	private static byte[] frame(Packet packet, boolean compressed) throws Exception {
		PacketHeader header = new PacketHeader();
		header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
		header.setFlag(PacketDataFormat.COMPRESSED, compressed);
		// The bytes are the PacketHeader.SIZE-byte header followed by the serialized body.
		return new CompletePacket(header, packet).getBytes(ByteOrder.LITTLE_ENDIAN);
	}

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T packet, boolean compressed) throws Exception {
		byte[] bytes = frame((Packet) packet, compressed);
		ByteList buffer = new ByteList(ByteOrder.BIG_ENDIAN);
		buffer.addRange(bytes);
		// The header is parsed from the front of the buffer, and the body is cut from the raw
		// bytes after it.
		PacketHeader header = PacketHeader.createPacketHeader(buffer);
		// The length field counts the body only: a frame of 100 bytes must carry a length of 100
		// minus PacketHeader.SIZE.
		assertEquals(bytes.length - PacketHeader.SIZE, header.length);
		byte[] body = Arrays.copyOfRange(bytes, PacketHeader.SIZE, bytes.length);
		// The checksum covers the body as sent, which is still compressed here, so it is checked
		// before any gunzip.
		assertTrue(PacketHeader.checkChecksum(header, body));
		assertEquals(compressed, header.isFlagSet(PacketDataFormat.COMPRESSED));
		if (compressed) body = GZIPUtil.gzipUncompressData(body);
		// Decoded with the same little-endian order that frame used for writing.
		Object back = CompactSerializer.UnserializeClass(body, ByteOrder.LITTLE_ENDIAN);
		// The exact class has to come back, which also makes the unchecked cast to T hold.
		assertSame(packet.getClass(), back.getClass());
		return (T) back;
	}

	private static User user(long id, String name) {
		User u = new User();
		u.id = id;
		u.name = name;
		// The flag is set away from its default, so a lost boolean would show on the decoded side.
		u.isMototrboRadio = true;
		return u;
	}

	@Test
	public void loginReplyKeepsNestedUserAndAccount() throws Exception {
		UserAccount account = new UserAccount();
		account.username = "dispatch";
		// The constructor arguments are positional; the checks below look for the 5 that comes
		// back as trialTimeout and the 3 that comes back as serverBuildVersion.
		LoginReplyMsg msg = new LoginReplyMsg(LoginReply.SUCCESS_TRIAL(), user(1001, "Dispatcher"), (byte) 5, account, 5, 1, 3);
		LoginReplyMsg back = roundTrip(msg, false);
		assertEquals(LoginReply.SUCCESS_TRIAL().A_value, back.response.A_value);
		assertEquals(1001, back.user.id);
		assertEquals("Dispatcher", back.user.name);
		assertTrue(back.user.isMototrboRadio);
		assertEquals(5, back.trialTimeout);
		assertEquals("dispatch", back.account.username);
		assertEquals(3, back.serverBuildVersion);
	}

	@Test
	public void userStatusArrayKeepsEachStructAndSubclassedUsers() throws Exception {
		PCUserEx pc = new PCUserEx();
		pc.id = 7;
		pc.name = "Console";
		pc.isClient = true;
		pc.loginTime = 123456789L;
		UserAvailabilityStruct radio = new UserAvailabilityStruct(UserAvailabilityStatus.AVAILABLE(), 42L, user(2001, "Truck 1"), 51.5f, -0.12f);
		UserAvailabilityStruct client = new UserAvailabilityStruct(UserAvailabilityStatus.UNAVAILABLE(), 43L, pc, 0f, 0f);
		UserStatusChangeMsg back = roundTrip(new UserStatusChangeMsg(new UserAvailabilityStruct[] { radio, client }, true), false);
		assertEquals(2, back.status.length);
		assertTrue(back.isDataCurrent);
		// The decoded status for AVAILABLE must have id 0.
		assertEquals(0, back.status[0].userStatus.id);
		assertEquals("Truck 1", back.status[0].user.name);
		assertEquals(51.5f, back.status[0].latitude, 0f);
		assertEquals(-0.12f, back.status[0].longitude, 0f);
		// The array is built from User elements, yet the second one must come back as PCUserEx
		// with its own loginTime.
		assertTrue(back.status[1].user instanceof PCUserEx);
		assertEquals(123456789L, ((PCUserEx) back.status[1].user).loginTime);
		assertEquals("Console", back.status[1].user.name);
	}

	@Test
	public void zonesKeepTheirChannelsAndNullArraysStayNull() throws Exception {
		Zone zone = new Zone();
		zone.id = 2;
		zone.name = "North";
		Channel a = new Channel();
		a.id = 1;
		a.name = "Dispatch";
		Channel d = new Channel();
		d.id = 2;
		d.name = "Yard";
		// Only the second channel gets a type; the first keeps its default, which must come back
		// as ANALOG.
		d.channelType = CHANNEL_TYPE.DIGITAL();
		zone.channels = new Channel[] { a, d };
		ChannelZoneNameUpdateMsg back = roundTrip(new ChannelZoneNameUpdateMsg(new Zone[] { zone }), false);
		assertEquals("North", back.zones[0].name);
		assertEquals(2, back.zones[0].id);
		assertEquals("Yard", back.zones[0].channels[1].name);
		assertEquals(CHANNEL_TYPE.DIGITAL().id, back.zones[0].channels[1].channelType.id);
		assertEquals(CHANNEL_TYPE.ANALOG().id, back.zones[0].channels[0].channelType.id);

		// The no-argument constructor leaves zones null, and after decoding it must still be null,
		// not an empty array.
		assertNull(roundTrip(new ChannelZoneNameUpdateMsg(), false).zones);
	}

	@Test
	public void textHistoryEventKeepsInheritedFields() throws Exception {
		TextHistoryEvent text = new TextHistoryEvent();
		text.user = user(2001, "Truck 1");
		// The value is far beyond the int range, so any cut to 32 bits would change it.
		text.timestamp = 638000000000000000L;
		text.toUser = user(1001, "Dispatcher");
		// The dash is not ASCII, so the text has to survive a multi-byte encoding.
		text.text = "On my way – ETA 5 min";
		TextHistoryEvent back = roundTrip(text, false);
		assertEquals(2001, back.user.id);
		assertEquals(638000000000000000L, back.timestamp);
		assertEquals("Dispatcher", back.toUser.name);
		assertEquals("On my way – ETA 5 min", back.text);
	}

	@Test
	public void compressedAudioDataKeepsItsBytes() throws Exception {
		AudioID aid = new AudioID();
		aid.sourceMAC = 0x0123456789ABL;
		aid.sourceStreamID = 0xBEEF;
		aid.sourceUserID = 2001;
		byte[] data = new byte[99];
		// The (byte) cast wraps, so the data holds varied and negative values: i = 20 gives 140,
		// stored as -116.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		// Passing true sends the body through the gzip path on both sides.
		AudioStreamData back = roundTrip(new AudioStreamData(aid, (char) 3, data), true);
		assertEquals(aid, back.aid);
		assertEquals(3, back.idx);
		assertArrayEquals(data, back.data);
	}

	@Test
	public void truncatedBodyThrowsInsufficientData() throws Exception {
		// Three bytes are cut from the end of a default LoginReplyMsg body. Decoding it must throw
		// InsufficientDataException, and any other exception also fails the test.
		byte[] bytes = frame(new LoginReplyMsg(), false);
		byte[] body = Arrays.copyOfRange(bytes, PacketHeader.SIZE, bytes.length - 3);
		try {
			CompactSerializer.UnserializeClass(body, ByteOrder.LITTLE_ENDIAN);
			fail("a truncated body must not decode");
		} catch (InsufficientDataException expected) {
		}
	}
}
