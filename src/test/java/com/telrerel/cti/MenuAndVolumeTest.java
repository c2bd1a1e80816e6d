/*
 * Drives DispatchActivity through an AppHarness with a licensed gateway to check the options menu,
 * the exit paths and how the music stream volume is saved and restored. Each test seeds stored
 * settings before starting the activity, so the activity loads them at launch, and tearDown stops
 * the harness after every test. Screen launches are read back from Robolectric's record of started
 * activities. expectExit turns System.exit into a caught SecurityException, and listeners reads
 * the helper connection's listener counts by reflection.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import cti.turboview.data.AppSettings;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.packet.AudioStreamBegin;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu and exit, and the volume memory, from the start. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndVolumeTest {
	/**
	 * A fresh harness is built per test, so gateway state and seeded settings never carry over.
	 */
	private AppHarness harness;
	private AudioManager audio;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		harness.gateway.setLicensed(true);
		// The activity sets and the tests read volumes on this service's STREAM_MUSIC.
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * Writes the settings to the database before the activity starts, so the flags and the level
	 * are what it loads. volumeLevel is set through the field, and update must follow or the
	 * change stays only in this object.
	 */
	private AppSettings seed(boolean remember, boolean warn, int level) throws Exception {
		AppSettings settings = harness.seedSettings("dispatch", "secret");
		settings.setRememberVolume(remember);
		settings.setWarnIfVolumeLow(warn);
		settings.volumeLevel = level;
		new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).update(settings);
		return settings;
	}

	/** Runs an action that ends in System.exit, which the host turns into an exception here. */
	@SuppressWarnings("removal")
	private static void expectExit(Runnable action) {
		// Allows every permission check but turns any exit request into a SecurityException, so
		// the JVM running the tests keeps going; the empty catch below treats that exception as
		// success.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			action.run();
			// Reached only if the action returned without requesting an exit.
			fail("expected System.exit");
		} catch (SecurityException expected) {
		} finally {
			// Cleared in finally so later tests run with no security manager even if the action
			// throws something else.
			System.setSecurityManager(null);
		}
	}

	private static String started(DispatchActivity activity) {
		// Takes the next activity started for result, so each call consumes one launch; with
		// nothing queued the result is null and the chained calls throw.
		return shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	@Test
	public void menuEntriesOpenTheirScreensAndExitEnds() throws Exception {
		seed(false, false, 5);
		DispatchActivity activity = harness.start();
		assertTrue(harness.waitForLogin());
		// The map launch below builds its extras from the contact list, so it must be filled
		// first.
		assertTrue(AppHarness.waitFor(() -> TurboViewHelper.getHandle().getContacts().hasNext(), 5000));
		shadowOf(activity).clickMenuItem(R.id.settingsOption);
		assertEquals(TurboVuiSettingsActivity.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.radioSettingsOption);
		assertEquals(RadioSettingsActivity.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.txtMsgOption);
		assertEquals(TextMessagingActivity.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.mapOption);
		Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GoogleMapsActivity.class.getName(), map.getComponent().getClassName());
		Bundle extras = map.getExtras();
		boolean truck1 = false;
		// Extras use indexed keys (id0, name0, lat0, then id1 and so on); the loop stops at the
		// first missing index.
		for (int i = 0; extras.containsKey("id" + i); i++) {
			// User 2003 is the gateway's unavailable user and must not be sent to the map.
			assertFalse("unavailable users are left out", extras.getLong("id" + i) == 2003);
			if (extras.getLong("id" + i) == 2001) {
				truck1 = true;
				assertEquals("2001 Truck 1", extras.getString("name" + i));
				assertEquals(51.5074f, extras.getFloat("lat" + i), 0.0001f);
			}
		}
		assertTrue(truck1);
		// Exit must both request System.exit and finish the activity.
		expectExit(() -> shadowOf(activity).clickMenuItem(R.id.exitOption));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void returnFromAMenuScreenAddsNoSecondSetOfListeners() throws Exception {
		seed(false, false, 5);
		DispatchActivity activity = harness.start();
		assertTrue(harness.waitForLogin());
		shadowOf(activity).clickMenuItem(R.id.mapOption);
		Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled result runs the activity's result handling, where a second set of listeners
		// could otherwise be registered.
		shadowOf(activity).receiveResult(map, Activity.RESULT_CANCELED, null);
		harness.restartGateway(); // unlicensed: the next login brings the trial dialog
		AppHarness.waitForDialog("Trial Version");
		// The condition is always false, so this just waits one second for any duplicate dialog
		// before counting.
		AppHarness.waitFor(() -> false, 1000);
		assertEquals(1, AppHarness.dialogs("Trial Version").size());
	}

	/** How many packet and connection listeners the helper's connection holds. */
	private static int listeners() throws Exception {
		// Reads the helper's private connection, then adds the size of connectionListeners to the
		// sizes of every list held as a value in listenerHash.
		Field connection = TurboViewHelper.class.getDeclaredField("connection");
		connection.setAccessible(true);
		Object c = connection.get(TurboViewHelper.getHandle());
		Field hash = c.getClass().getDeclaredField("listenerHash");
		Field plain = c.getClass().getDeclaredField("connectionListeners");
		hash.setAccessible(true);
		plain.setAccessible(true);
		int n = ((List<?>) plain.get(c)).size();
		for (Object list : ((Map<?, ?>) hash.get(c)).values()) n += ((List<?>) list).size();
		return n;
	}

	@Test
	public void screensDestroyedWithoutFinishingLeaveNoListeners() throws Exception {
		seed(false, false, 5);
		DispatchActivity activity = harness.start();
		assertTrue(harness.waitForLogin());
		// Baseline taken after login, when only the dispatch screen's listeners are registered.
		int before = listeners();
		Intent conversation = new Intent(activity, TextMessageConversationActivity.class).putExtra("user", 2001L);
		Intent zones = new Intent(activity, ChannelZoneActivity.class);
		// Menu ids are clicked to get their launch intents; 0 and 1 are markers for the two
		// screens opened with the hand-built intents above.
		for (int id : new int[] { R.id.radioSettingsOption, R.id.txtMsgOption, R.id.mapOption, 0, 1 }) {
			Intent intent = id == 0 ? conversation : id == 1 ? zones : null;
			if (intent == null) {
				shadowOf(activity).clickMenuItem(id);
				intent = shadowOf(activity).getNextStartedActivityForResult().intent;
			}
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			// Each screen must register at least one listener while it is up.
			assertTrue(type.getSimpleName(), listeners() > before);
			screen.pause().stop().destroy(); // as on a configuration change: no finish()
			// After destroy without finish the count must be back at the baseline, so each screen
			// removes its listeners on destroy itself.
			assertEquals(type.getSimpleName(), before, listeners());
		}
	}

	@Test
	public void backAsksToKeepRunning() throws Exception {
		seed(false, false, 5);
		DispatchActivity activity = harness.start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		// Neutral and, below, positive both leave the activity running; only negative exits.
		AppHarness.click(AppHarness.waitForDialog("Exit"), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		AppHarness.click(AppHarness.waitForDialog("Exit"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		expectExit(() -> AppHarness.click(AppHarness.waitForDialog("Exit"), DialogInterface.BUTTON_NEGATIVE));
		assertTrue(activity.isFinishing());
		// Exiting also drops the shared helper, so getHandle returns null afterwards.
		assertNull(TurboViewHelper.getHandle());
	}

	@Test
	public void rememberedVolumeComesBackOnResumeAndAtAnIncomingStream() throws Exception {
		seed(true, false, 7);
		harness.start();
		// With remember on, start sets the stream to the stored level 7 even before login
		// completes.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(harness.waitForLogin());
		// Lowered to 2, then a pause and resume must bring it back to 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		harness.controller.pause().resume();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// A stream begin from the gateway also restores 7; it happens once the packet is handled,
		// so the check polls.
		harness.gateway.sendToAll(new AudioStreamBegin());
		assertTrue(AppHarness.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7, 5000));
	}

	@Test
	public void finishingSavesTheVolumeAndKeepsTheVolumeChoices() throws Exception {
		seed(false, false, 9);
		DispatchActivity activity = harness.start();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		// Finishing stores the current level 4 over the seeded 9, while the remember and warn
		// flags stay false as seeded.
		activity.finish();
		AppSettings saved = new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).readDatabase();
		assertEquals(4, saved.getVolumeLevel());
		assertFalse(saved.getRememberVolume());
		assertFalse(saved.getWarnIfVolumeLow());
	}
}
