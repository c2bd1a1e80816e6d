package com.telrerel.cti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cti.turboview.data.AppSettings;
import cti.turboview.data.Constants;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.util.AndroidUtil;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GatewayStandIn;

/**
 * Plays the host's part for the app under Robolectric: runs the stand-in gateway, seeds the
 * settings file as the run rules say and starts DispatchActivity as the launcher does.
 */
public class AppHarness {
	public final GatewayStandIn gateway;
	public ActivityController<DispatchActivity> controller;

	public AppHarness() throws Exception {
		gateway = new GatewayStandIn(0, Paths.get("stubs/gateway.txt"));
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
