package cti.turboview.protocol.listeners;

/** Told of the connection's state at each pass of the connection loop. */
public interface IConnectionListener {
	void connectionEventOccurred(ConnectionEvent event);
}
