/*
 * A HistoryEvent packet that adds no fields of its own.
 */
package cti.turboview.packet;

import cti.turboview.protocol.data.HistoryEvent;

import protocol.packet.Packet;

public class EmergencyHistoryEvent extends HistoryEvent implements Packet
{
	public EmergencyHistoryEvent() {}
}
