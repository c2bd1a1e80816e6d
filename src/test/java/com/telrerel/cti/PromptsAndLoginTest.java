/*
 * Checks the dialogs and screen launches DispatchActivity produces at start and after login
 * replies: the welcome prompt, missing or wrong details, a low volume, the trial licence, gateway
 * version checks and a lost server. Each test builds its own AppHarness and seeds credentials and
 * flags before starting the activity, then reads the outcome from shown dialogs, started intents
 * or the PTT button state. None of these tests makes the gateway licensed, which is why a plain
 * login brings the trial dialog.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Button;

import cti.turboview.data.AppSettings;
import cti.turboview.data.Constants;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.packet.LoginReplyMsg;
import cti.turboview.packet.enums.LoginReply;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.data.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Prompts and login replies, from the start against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class PromptsAndLoginTest {
	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * Saves user, password and first-run flag before start, since the activity checks them at
	 * launch; tests pass an empty user or password to mean a missing detail.
	 */
	private void seed(String user, String pass, boolean firstRun) throws Exception {
		AppSettings settings = harness.seedSettings(user, pass);
		settings.setFirstRun(firstRun);
		new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).update(settings);
	}

	private static void assertSettingsWithHelpStarted(DispatchActivity activity) {
		// Settings must be the next started activity and carry is_first_time true, which these
		// tests call opening with help.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TurboVuiSettingsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("is_first_time", false));
	}

	@Test
	public void welcomeOnFirstRunOpensSettingsWhenDetailsAreMissing() throws Exception {
		// The password is empty, so accepting the welcome leads to settings instead of a login.
		seed("dispatch", "", true);
		DispatchActivity activity = harness.start();
		AppHarness.click(AppHarness.waitForDialog("Welcome to"), DialogInterface.BUTTON_POSITIVE);
		assertSettingsWithHelpStarted(activity);
	}

	@Test
	public void welcomeExitEndsTheApp() throws Exception {
		seed("dispatch", "secret", true);
		DispatchActivity activity = harness.start();
		// Negative on the welcome finishes the activity.
		AppHarness.click(AppHarness.waitForDialog("Welcome to"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingDetailsOpenSettingsWithHelp() throws Exception {
		seed("", "secret", false);
		// Not a first run, so there is no welcome: the empty user alone sends start straight to
		// settings.
		assertSettingsWithHelpStarted(harness.start());
	}

	@Test
	public void lowVolumeWarnsOnceAtStartAndOnReturnAndYesSetsTheMaximum() throws Exception {
		AppSettings settings = harness.seedSettings("dispatch", "secret");
		settings.setRememberVolume(false);
		new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).update(settings);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Volume 0 with remember off, so start does not raise it and the warning is due.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		harness.start();
		// Exactly one warning must be showing after start.
		assertEquals(1, AppHarness.dialogs("volume is low").size());
		AppHarness.click(AppHarness.waitForDialog("volume is low"), DialogInterface.BUTTON_POSITIVE);
		// Yes sets the stream to its maximum.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Returning to the app warns again.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		harness.controller.pause().resume();
		// Lowering the volume again and resuming brings one warning, not a second one beside the
		// first.
		assertEquals(1, AppHarness.dialogs("volume is low").size());
	}

	@Test
	public void trialLoginShowsTheTrialDialogAndEnablesPtt() throws Exception {
		harness.seedSettings("dispatch", "secret");
		DispatchActivity activity = harness.start();
		AppHarness.waitForDialog("Trial Version");
		// The trial licence still allows push-to-talk.
		assertTrue(((Button) activity.findViewById(R.id.btnRecord)).isEnabled());
	}

	@Test
	public void wrongPasswordShowsADialogThatOpensSettings() throws Exception {
		harness.seedSettings("dispatch", "wrong");
		DispatchActivity activity = harness.start();
		// Neutral on the credentials dialog opens settings with help.
		AppHarness.click(AppHarness.waitForDialog("Incorrect username or password."), DialogInterface.BUTTON_NEUTRAL);
		assertSettingsWithHelpStarted(activity);
		// With no login, push-to-talk stays disabled.
		assertFalse(((Button) activity.findViewById(R.id.btnRecord)).isEnabled());
	}

	@Test
	public void olderSupportedGatewayIsRetriedWithItsVersion() throws Exception {
		// The gateway reports version 5.0.3; the app logs in again with that version and its
		// CLIENT_MINOR becomes 0.
		harness.gateway.setVersion(5, 0, 3);
		harness.seedSettings("dispatch", "secret");
		harness.start();
		assertTrue(harness.waitForLogin());
		assertEquals(0, Constants.CLIENT_MINOR);
	}

	@Test
	public void unsupportedGatewayEndsWithADialogThatOpensSettings() throws Exception {
		// Version 5.2.0 is refused: the helper is dropped, the dialog leads to settings, and
		// CLIENT_MINOR is 1.
		harness.gateway.setVersion(5, 2, 0);
		harness.seedSettings("dispatch", "secret");
		DispatchActivity activity = harness.start();
		AlertDialog dialog = AppHarness.waitForDialog("Incorrect Version");
		assertEquals(null, TurboViewHelper.getHandle());
		AppHarness.click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertSettingsWithHelpStarted(activity);
		assertEquals(1, Constants.CLIENT_MINOR);
	}

	@Test
	public void noConnectionReplyShowsServerError() throws Exception {
		harness.seedSettings("dispatch", "secret");
		harness.start();
		assertTrue(harness.waitForLogin());
		// A NO_CONNECTION reply after a successful login still brings the server error dialog.
		harness.gateway.sendToAll(new LoginReplyMsg(LoginReply.NO_CONNECTION(), new User(), (byte) 0, new UserAccount(), 5, 1, 3));
		AppHarness.waitForDialog("Unable to connect to server.");
	}
}
