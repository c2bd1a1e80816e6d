package cti.turboview.packet;

import protocol.packet.Packet;

/**
 * Used by clients when they want to exit call alert mode.
 */
public class ExitCallAlertMsg implements Packet
{
	/**
	 * Has no fields; the packet type alone carries the request.
	 */
	public ExitCallAlertMsg() {}
}
