/*
 * License kinds numbered from a shared counter: each instance's field initializer copies index
 * before the constructor increments it, so TURBOVUI_SOLO gets 0 and TURBOVUI_DISPATCH gets 1.
 */
package cti.turboview.packet.enums;

import cti.turboview.serialization.Order;

public final class LicenseType {

	/**
	 * Declared above the constants so that it is initialized before they are built.
	 */
	private static byte index = 0;

	public static final LicenseType TURBOVUI_SOLO = new LicenseType();
	public static final LicenseType TURBOVUI_DISPATCH = new LicenseType();

	@Order(order = 0)
	public byte license_value = index;

	private LicenseType() {
		index++;
	}
}
