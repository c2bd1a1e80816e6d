package cti.turboview.protocol.listeners;

/** Whether the socket is connected, and whether that changed since the last event. */
public class ConnectionEvent {
	private final boolean connected;
	private final boolean stateChanged;

	public ConnectionEvent(boolean connected, boolean stateChanged) {
		this.connected = connected;
		this.stateChanged = stateChanged;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasStateChanged() {
		return stateChanged;
	}
}
