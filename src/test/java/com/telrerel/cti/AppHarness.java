package com.telrerel.cti;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import cti.turboview.data.AppSettings;
import cti.turboview.data.Constants;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.util.AndroidUtil;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import protocol.packet.Packet;
import standin.GatewayStandIn;

/**
 * Plays the host's part for the app under Robolectric: runs the stand-in gateway, seeds the
 * settings file as the run rules say and starts DispatchActivity as the launcher does.
 */
public class AppHarness {
	public GatewayStandIn gateway;
	public ActivityController<DispatchActivity> controller;

	public AppHarness() throws Exception {
		gateway = new GatewayStandIn(0, Paths.get("stubs/gateway.txt"));
		Constants.CLIENT_MAJOR = 5;
		Constants.CLIENT_MINOR = 1;
	}

	/** A new gateway on the same port, as after the old one went away. */
	public GatewayStandIn restartGateway() throws Exception {
		int port = gateway.getPort();
		gateway.stop();
		// The app keeps reconnecting meanwhile, and a connect to a closed loopback port can hold
		// that port for a moment; the gateway binds once it is free again.
		for (int tries = 0;; tries++) {
			try {
				gateway = new GatewayStandIn(port, Paths.get("stubs/gateway.txt"));
				return gateway;
			} catch (java.net.BindException busy) {
				if (tries == 50) throw busy;
				pause(100);
			}
		}
	}

	/** Waits until the app has logged in and shown the gateway's display; says what is missing. */
	public boolean waitForLogin() {
		TextView top = controller.get().findViewById(R.id.lblTopLine);
		boolean ok = waitFor(() -> {
			TurboViewHelper helper = TurboViewHelper.getHandle();
			return helper != null && helper.loggedIn() && top.getText().length() > 0;
		}, 15000);
		if (!ok) {
			TurboViewHelper helper = TurboViewHelper.getHandle();
			throw new AssertionError("No login: helper=" + helper + (helper == null ? "" : " connected=" + helper.isConnected()
					+ " loggedIn=" + helper.loggedIn()) + " top='" + top.getText() + "' gateway got " + gateway.getReceived());
		}
		return true;
	}

	/** The dialogs that are up and whose title or message holds the text, oldest first. */
	public static List<AlertDialog> dialogs(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && (String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains(text)
					|| String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))) found.add((AlertDialog) d);
		}
		return found;
	}

	/** The newest dialog that is up and whose title or message holds the text. */
	public static AlertDialog waitForDialog(String text) {
		if (!waitFor(() -> !dialogs(text).isEmpty(), 15000)) throw new AssertionError("No dialog showing " + text);
		List<AlertDialog> found = dialogs(text);
		return found.get(found.size() - 1);
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The packets of one type that the gateway has received, in arrival order. */
	public <T extends Packet> List<T> received(Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Packet p : gateway.getReceived()) if (type.isInstance(p)) list.add(type.cast(p));
		return list;
	}

	/** The intent that the app registered for a tab, which the device's TabHost would start. */
	public Intent tabIntent(String tag) {
		TabHost tabHost = controller.get().findViewById(R.id.mainTabHost);
		return shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
	}

	/** Writes the settings file through the app's own database: the stand-in's address and account. */
	public AppSettings seedSettings(String user, String pass) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TurboVuiSettingsDatabase db = new TurboVuiSettingsDatabase(app);
		AppSettings settings = db.readDatabase();
		settings.ip = "127.0.0.1:" + gateway.getPort();
		settings.username = user;
		settings.pass = pass;
		settings.setFirstRun(false);
		settings.dateLastTimeUploaded = AndroidUtil.GetUTCdatetimeAsString();
		db.update(settings);
		return settings;
	}

	public DispatchActivity start() {
		controller = Robolectric.buildActivity(DispatchActivity.class).setup();
		if (!"127.0.0.1".equals(Constants.getServerIP())) {
			throw new IllegalStateException("The app was about to reach " + Constants.getServerIP());
		}
		return controller.get();
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/**
	 * Plays the device's audio parts: grants the microphone, lets the two app sounds play and
	 * complete, and feeds the microphone from the source, paced as a real one delivers samples.
	 */
	public static void playDevice(ShortSource microphone) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		for (int raw : new int[] { R.raw.ptt, R.raw.errorhonk }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.telrerel.cti/" + raw), new ShadowMediaPlayer.MediaInfo(200, 0));
		}
		// A stopped microphone delivers nothing more.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? microphone.read(buffer, offset, size) : 0;
			}
		});
	}

	/** Samples for the microphone. */
	public interface ShortSource {
		int read(short[] buffer, int offset, int size);
	}

	/** Sleeps as a device's microphone does while its samples come in. */
	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Idles the main looper with its clock moved on, so delayed UI work (the PTT debounce) runs. */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Ends the app's connection and the gateway, so the next test starts clean. */
	public void stop() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null && helper.isRecording()) helper.stopSendingAudio();
		if (helper != null) helper.destroy();
		gateway.stop();
	}
}
