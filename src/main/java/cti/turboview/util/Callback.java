/*
 * Single-method hook receiving any number of Object arguments.
 */
package cti.turboview.util;

public interface Callback {
	public void callback(Object... objects);
}
