/*
 * Checks that TurboVuiSettingsDatabase returns default AppSettings when its file is absent or
 * cannot be parsed. It also checks that settings given to update() come back from a fresh
 * instance's readDatabase(). Each test builds new database objects on the Robolectric application
 * context, so only the stored file links one instance to the next.
 */
package cti.turboview.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings file. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDatabaseTest {
	/**
	 * Robolectric's application context; the last test writes DATABASE_NAME through its
	 * openFileOutput and expects the database to read that same file.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void defaultsWithoutAFile() throws Exception {
		AppSettings settings = new TurboVuiSettingsDatabase(context).readDatabase();
		assertEquals(Constants.DEMO_GATEWAY, settings.ip);
		assertTrue(settings.isFirstRun());
		// A brand-new settings object already holds exactly one connection-history entry.
		assertEquals(1, settings.getConnectionHistory().length);
	}

	@Test
	public void updateIsKeptAcrossInstances() throws Exception {
		TurboVuiSettingsDatabase db = new TurboVuiSettingsDatabase(context);
		AppSettings settings = db.readDatabase();
		settings.ip = "127.0.0.1:48300";
		// The ampersand and angle brackets check that markup-like characters survive the write and
		// read.
		settings.username = "dispatch & co <1>";
		settings.setFirstRun(false);
		settings.setRememberVolume(false);
		settings.volumeLevel = 4;
		// The second entry is default-constructed, and its IP must read back as an empty string.
		settings.connectionHistory = new ConnectionHistoryItem[] { new ConnectionHistoryItem("Depot", "a", "b", "127.0.0.9"), new ConnectionHistoryItem() };
		db.update(settings);

		AppSettings back = new TurboVuiSettingsDatabase(context).readDatabase();
		assertEquals("127.0.0.1:48300", back.ip);
		assertEquals("dispatch & co <1>", back.username);
		assertFalse(back.isFirstRun());
		assertFalse(back.getRememberVolume());
		assertEquals(4, back.getVolumeLevel());
		assertEquals(2, back.getConnectionHistory().length);
		assertEquals("Depot", back.getConnectionHistory()[0].getGatewayName());
		assertEquals("", back.getConnectionHistory()[1].getIP());
	}

	@Test
	public void unreadableFileFallsBackToDefaults() throws Exception {
		try (FileOutputStream out = context.openFileOutput(TurboVuiSettingsDatabase.DATABASE_NAME, Context.MODE_PRIVATE)) {
			// The bytes stop inside an unclosed element, so the file exists but cannot be parsed.
			out.write("<AppSettings><username>x".getBytes("UTF-8"));
		}
		AppSettings settings = new TurboVuiSettingsDatabase(context).readDatabase();
		assertEquals(Constants.DEMO_GATEWAY, settings.ip);
		assertTrue(settings.isFirstRun());
	}
}
