package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import cti.turboview.android.audio.TurboVuiAudioFormat;
import cti.turboview.data.Constants;
import cti.turboview.packet.LoginRequest;
import cti.turboview.gui.MenuButton;
import cti.turboview.util.AudioUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start's audio-format check, the connection and the login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void audioFormatCheckPassesOnHostAndRefusesAMissingFormat() {
		assertEquals(AudioUtil.AudioFormatResult.SUCCESS, AudioUtil.isAudioFormatSupportedRecording(Constants.DEFAULT_AUDIO_FORMAT));
		assertEquals(AudioUtil.AudioFormatResult.SUCCESS, AudioUtil.isAudioFormatSupportedPlayback(Constants.DEFAULT_AUDIO_FORMAT));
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
			assertTrue(AppHarness.waitFor(() -> ptt.isEnabled() && "Dispatch".contentEquals(bottom.getText()), 15000));
			assertEquals("North", top.getText().toString());
			assertTrue(TurboViewHelper.getHandle().loggedIn());
			assertTrue(harness.gateway.getReceived().get(0) instanceof LoginRequest);
			assertTrue(activity.findViewById(R.id.btnOK) instanceof MenuButton);
		} finally {
			harness.stop();
		}
	}
}
