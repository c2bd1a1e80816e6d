/*
 * Checks the device-spec upload that start sends when the stored upload date is missing or more
 * than a week old. A LogReceiver on port 80 stands in for the logging host, and each test seeds
 * the settings file before starting the app. The tests check that a successful upload stores the
 * date, that a failed one leaves it empty, that login still works either way, and that the UTC
 * clock and the one-week rule give the expected results.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cti.turboview.data.AppSettings;
import cti.turboview.data.Constants;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.util.AndroidUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LogReceiver;

/** The weekly device-spec upload at the start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSpecUploadTest {
	private AppHarness harness;
	private LogReceiver receiver;
	private TurboVuiSettingsDatabase db;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		receiver = new LogReceiver(80);
		db = new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		harness.stop();
		receiver.stop();
	}

	/**
	 * Formats a moment that many days back as a UTC "yyyy-MM-dd HH:mm:ss" string, so a test can
	 * set the stored date without waiting.
	 */
	private static String daysAgo(int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	@Test
	public void oldUploadDateSendsTheAudioCapabilitiesAndStillLoadsTheAddress() throws Exception {
		AppSettings settings = harness.seedSettings("dispatch", "secret");
		// An empty date means no upload has been recorded, so start must upload.
		settings.dateLastTimeUploaded = "";
		db.update(settings);
		harness.start();
		assertEquals(1, receiver.getRequests().size());
		LogReceiver.Request request = receiver.getRequests().get(0);
		assertEquals("devicelog.example", request.host);
		assertTrue(request.pathAndQuery.startsWith("/android/AndroidLogger.php?SDK="));
		assertTrue(request.pathAndQuery.contains("&r11025=1") && request.pathAndQuery.contains("&p11025=1"));
		// The stored date shows that the upload succeeded, and the login after it shows that the
		// server address was still loaded.
		assertFalse(db.readDatabase().getLastUploaded().isEmpty());
		assertTrue(harness.waitForLogin());
	}

	@Test
	public void failedUploadLeavesTheDateUnstoredAndStillLoadsTheAddress() throws Exception {
		// With the receiver stopped, the upload cannot connect.
		receiver.stop();
		AppSettings settings = harness.seedSettings("dispatch", "secret");
		settings.dateLastTimeUploaded = "";
		db.update(settings);
		// With stale parameters set beforehand, login succeeds only if start loads the address
		// from the settings even after the failed upload.
		Constants.setConnectionParams("127.0.0.1:1", "nobody", "none"); // what the process held before
		harness.start();
		assertTrue(harness.waitForLogin());
		assertTrue(db.readDatabase().getLastUploaded().isEmpty());
	}

	@Test
	public void utcNowIsNowInAnyTimeZone() {
		TimeZone local = TimeZone.getDefault();
		// Tokyo is nine hours ahead of UTC, so a date shifted by the zone offset would miss the 2
		// second tolerance by hours.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals(System.currentTimeMillis(), AndroidUtil.GetUTCdatetimeAsDate().getTime(), 2000);
		} finally {
			TimeZone.setDefault(local);
		}
	}

	@Test
	public void uploadIsDueOnlyAfterAWeek() {
		AppSettings settings = new AppSettings();
		settings.dateLastTimeUploaded = daysAgo(3);
		// Three days is short of a week and eight days is past it; an empty date counts as due,
		// and the present moment does not.
		assertFalse(db.needUploadedSpecs(settings));
		settings.dateLastTimeUploaded = daysAgo(8);
		assertTrue(db.needUploadedSpecs(settings));
		settings.dateLastTimeUploaded = "";
		assertTrue(db.needUploadedSpecs(settings));
		settings.dateLastTimeUploaded = AndroidUtil.GetUTCdatetimeAsString();
		assertFalse(db.needUploadedSpecs(settings));
	}
}
