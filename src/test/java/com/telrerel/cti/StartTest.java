/*
 * Checks the start-up audio-format check, then starts the app through AppHarness with a licensed
 * gateway and seeded credentials and checks the login and the display. Each connecting test
 * creates its own harness and stops it in finally, so a failed assertion still ends its gateway.
 * The second connecting test also builds another main screen next to the first, and then recreates
 * the first from saved state.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import cti.turboview.android.audio.TurboVuiAudioFormat;
import cti.turboview.data.Constants;
import cti.turboview.packet.LoginRequest;
import cti.turboview.packet.RadioDisplayMsg;
import cti.turboview.gui.MenuButton;
import cti.turboview.util.AudioUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start's audio-format check, the connection and the login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void audioFormatCheckPassesOnHostAndRefusesAMissingFormat() {
		// The default format must pass both the recording and the playback check on this host.
		assertEquals(AudioUtil.AudioFormatResult.SUCCESS, AudioUtil.isAudioFormatSupportedRecording(Constants.DEFAULT_AUDIO_FORMAT));
		assertEquals(AudioUtil.AudioFormatResult.SUCCESS, AudioUtil.isAudioFormatSupportedPlayback(Constants.DEFAULT_AUDIO_FORMAT));
		// A format built from the arguments (1, 16, 2) must make the recording check return
		// something other than SUCCESS.
		TurboVuiAudioFormat odd = new TurboVuiAudioFormat(1, 16, 2);
		assertTrue(AudioUtil.isAudioFormatSupportedRecording(odd) != AudioUtil.AudioFormatResult.SUCCESS);
	}

	@Test
	public void startConnectsLogsInAndMirrorsTheDisplay() throws Exception {
		AppHarness harness = new AppHarness();
		try {
			harness.gateway.setLicensed(true);
			harness.seedSettings("dispatch", "secret");
			DispatchActivity activity = harness.start();
			Button ptt = activity.findViewById(R.id.btnRecord);
			TextView top = activity.findViewById(R.id.lblTopLine);
			TextView bottom = activity.findViewById(R.id.lblBottomLine);
			// The PTT button turns on and the bottom line reaches "Dispatch" only after the login
			// and the first display update, so both are polled together for up to 15 s.
			assertTrue(AppHarness.waitFor(() -> ptt.isEnabled() && "Dispatch".contentEquals(bottom.getText()), 15000));
			assertEquals("North", top.getText().toString());
			assertTrue(TurboViewHelper.getHandle().loggedIn());
			// The first packet the gateway received must be the login.
			assertTrue(harness.gateway.getReceived().get(0) instanceof LoginRequest);
			assertTrue(activity.findViewById(R.id.btnOK) instanceof MenuButton);
		} finally {
			harness.stop();
		}
	}

	@Test
	public void restoredOrSecondMainScreenHasItsTabsAndTheGatewaysDisplay() throws Exception {
		AppHarness harness = new AppHarness();
		try {
			harness.gateway.setLicensed(true);
			harness.seedSettings("dispatch", "secret");
			harness.start();
			assertTrue(harness.waitForLogin());
			// A second main screen while the first one and its connection live.
			DispatchActivity second = Robolectric.buildActivity(DispatchActivity.class).setup().get();
			// The message goes to every connection, and the second screen must show its text,
			// which proves it takes display updates from the connection that already exists.
			harness.gateway.sendToAll(new RadioDisplayMsg((byte) 0, "SECOND", false, (byte) 1, false, (byte) 1, 1L));
			TextView top = second.findViewById(R.id.lblTopLine);
			assertTrue(AppHarness.waitFor(() -> "SECOND".contentEquals(top.getText()), 5000));

			// A main screen restored from its saved state shows the five tabs again.
			harness.controller.recreate();
			TabHost tabs = harness.controller.get().findViewById(R.id.mainTabHost);
			for (String tag : new String[] { "users", "texting", "map", "trbovui_settings", "radio_settings" }) {
				assertTrue(tag, shadowOf(tabs).getSpecByTag(tag) != null);
			}
		} finally {
			harness.stop();
		}
	}
}
