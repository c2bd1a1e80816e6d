package cti.turboview.util;

import android.util.Log;

/** Error-level logging that is written only while debug logging is enabled (off by default). */
public final class DebugLog {
	private static volatile boolean enabled = false;

	private DebugLog() { }

	public static void setDebugLogging(boolean value) {
		enabled = value;
	}

	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
}
