package cti.turboview.protocol.listeners;

/** Whether the socket is connected; the connection also says whether that changed, which no listener reads. */
public class ConnectionEvent {
	private final boolean connected;

	public ConnectionEvent(boolean connected, boolean stateChanged) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
