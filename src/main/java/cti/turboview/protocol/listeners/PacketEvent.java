package cti.turboview.protocol.listeners;

import protocol.packet.Packet;

/**
 * One received packet, handed to each listener of its class in turn. A listener that consumes it
 * marks it so for the listeners after it.
 */
public class PacketEvent {
	private final Packet packet;
	private volatile boolean consumed;

	public PacketEvent(Packet packet) {
		this.packet = packet;
	}

	public Packet getPacket() {
		return packet;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void consume() {
		consumed = true;
	}

	/**
	 * Called by a listener that is done with this event. The listener stays registered, so it
	 * handles the packets that come later.
	 */
	public void destory(Object listener) {
	}

	@Override
	public String toString() {
		return "PacketEvent[" + packet + (consumed ? ", consumed" : "") + "]";
	}
}
