package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import cti.turboview.android.audio.TurboVuiAudioFormat;
import cti.turboview.data.Constants;
import cti.turboview.gui.LEDIndicator;
import cti.turboview.gui.MenuButton;
import cti.turboview.util.AudioUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start's audio-format check and the main screen's layout. */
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
	public void mainLayoutInflatesWithRadioButtonsAndLeds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View main = activity.getLayoutInflater().inflate(R.layout.main, null);
		assertTrue(main.findViewById(R.id.btnOK) instanceof MenuButton);
		assertTrue(main.findViewById(R.id.lblRedLEDIndicator) instanceof LEDIndicator);
	}
}
