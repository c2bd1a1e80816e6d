package cti.turboview.protocol.listeners;

/** Receives the packets of the class that it is registered for. */
public interface PacketListener {
	void receivedPacket(PacketEvent event);
}
