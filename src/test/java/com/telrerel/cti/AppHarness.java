package com.telrerel.cti;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import cti.turboview.data.AppSettings;
import cti.turboview.data.Constants;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.util.AndroidUtil;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
		gateway = new GatewayStandIn(port, Paths.get("stubs/gateway.txt"));
		return gateway;
	}

	/** Waits until the app has logged in and shown the gateway's display. */
	public boolean waitForLogin() {
		return waitFor(() -> {
			TurboViewHelper helper = TurboViewHelper.getHandle();
			TextView top = controller.get().findViewById(R.id.lblTopLine);
			return helper != null && helper.loggedIn() && top.getText().length() > 0;
		}, 15000);
	}

	/** The newest dialog that is up and whose title or message holds the text. */
	public static AlertDialog waitForDialog(String text) {
		AlertDialog[] found = new AlertDialog[1];
		BooleanSupplier shown = () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && (String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains(text)
						|| String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))) found[0] = (AlertDialog) d;
			}
			return found[0] != null;
		};
		if (!waitFor(shown, 15000)) throw new AssertionError("No dialog showing " + text);
		return found[0];
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Ends the app's connection and the gateway, so the next test starts clean. */
	public void stop() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null) helper.destroy();
		gateway.stop();
	}
}
