package cti.turboview.packet.enums;

/** The header's flag bits: each format is one bit of the flags byte. */
public final class PacketDataFormat {
	public static final PacketDataFormat COMPACT_SERIALIZED = new PacketDataFormat(0x01);
	public static final PacketDataFormat COMPRESSED = new PacketDataFormat(0x02);
	public static final PacketDataFormat PING = new PacketDataFormat(0x04);

	public final byte value;

	private PacketDataFormat(int value) {
		this.value = (byte) value;
	}
}
