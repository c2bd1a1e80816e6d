/*
 * Packet carrying one GeneralSettings object as its only ordered field; the no-argument
 * constructor supplies a fresh default GeneralSettings.
 */
package cti.turboview.packet;

import cti.turboview.data.GeneralSettings;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

public class ConfigGeneralSettingsMsg implements Packet {
	@Order(order = 0) public GeneralSettings settings;
	
	public ConfigGeneralSettingsMsg() {
		this(new GeneralSettings());
	}
	public ConfigGeneralSettingsMsg( GeneralSettings settings ) {
		this.settings = settings;
	}
	
}
