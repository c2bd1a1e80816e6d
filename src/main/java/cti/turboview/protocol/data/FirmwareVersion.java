package cti.turboview.protocol.data;

import cti.turboview.serialization.Order;

/** The radio's firmware version, shown as its text. */
public class FirmwareVersion {
	@Order(order = 0) public String version = "";

	public FirmwareVersion() { }

	@Override
	public String toString() {
		return version;
	}
}
