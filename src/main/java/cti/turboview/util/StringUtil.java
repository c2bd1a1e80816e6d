package cti.turboview.util;

/**
 * Helper class to check for String properties.
 */
public final class StringUtil {
	private StringUtil() {}
	
	/**
	 * Empty is where the trim() is an empty string.
	 */
	public static final boolean isEmptyOrNull(String string) {
		// Whitespace-only strings count as empty. null is tested first, so trim never runs on it.
		return string == null || string.trim().equals("");
	}
}
