/*
 * Drives the settings and radio-settings screens of a running app and checks what they store, send
 * and show. Each test starts from setUp, which seeds the credentials "dispatch"/"secret", installs
 * a playback callback, starts DispatchActivity through AppHarness and asserts a login. Screens are
 * built with open(), which records them so tearDown can finish any still live before it stops the
 * optional second GatewayStandIn and then the harness. Stored settings are checked through
 * stored(), which reads the settings database again on each call. Results that arrive from the
 * gateway are polled with AppHarness.waitFor, and fixed delays use waitFor with a condition that
 * is never true.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cti.turboview.data.AppSettings;
import cti.turboview.data.ConnectionHistoryItem;
import cti.turboview.data.Constants;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.gui.DefaultListItem;
import cti.turboview.packet.ChannelZoneStateMsg;
import cti.turboview.packet.LoginRequest;
import cti.turboview.packet.RestartRadioMsg;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import protocol.packet.Packet;
import standin.GatewayStandIn;

/** App settings and radio settings, through the screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHarness harness;
	private DispatchActivity activity;
	/**
	 * Set only by the first test, so in every other test it stays null and tearDown skips it.
	 */
	private GatewayStandIn second;
	/**
	 * Every activity built by open(), in build order; tearDown finishes the ones not already
	 * finishing.
	 */
	private final List<Activity> opened = new ArrayList<Activity>();

	/**
	 * Licensing and credentials are set before start(), because start() launches the app that
	 * reads the settings and connects; the test body runs only after the login is confirmed.
	 */
	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		harness.gateway.setLicensed(true);
		harness.seedSettings("dispatch", "secret");
		// The callback reports each buffer as fully played after pausing size * 1000 / 11025 ms
		// with integer division, so 2205 bytes give a 200 ms pause.
		AppHarness.playDevice((buffer, offset, size) -> { // a quiet room
			AppHarness.pause(size * 1000L / 11025);
			return size;
		});
		activity = harness.start();
		assertTrue(harness.waitForLogin());
	}

	@After
	public void tearDown() {
		// Tests finish some screens themselves, and the isFinishing check keeps those from being
		// finished a second time.
		for (Activity a : opened) if (!a.isFinishing()) a.finish();
		if (second != null) second.stop();
		harness.stop();
	}

	/**
	 * setup() runs the activity through create, start and resume before it is returned, so its
	 * views and listeners exist.
	 */
	private <T extends Activity> T open(Intent intent, Class<T> type) {
		T a = Robolectric.buildActivity(type, intent).setup().get();
		opened.add(a);
		return a;
	}

	/**
	 * Builds the screen from the intent the harness gives for this tab tag, so it starts with the
	 * same intent as when its tab opens it.
	 */
	private <T extends Activity> T openTab(String tag, Class<T> type) {
		return open(harness.tabIntent(tag), type);
	}

	/**
	 * Throws ClassCastException if the id belongs to a view that is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * Builds a new database object on every call, so each read comes from storage. Checked
	 * exceptions become AssertionError so that lambdas passed to waitFor can call this.
	 */
	private AppSettings stored() {
		try {
			return new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).readDatabase();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns at the first LoginRequest the gateway has received. The answer then comes from the
	 * shared helper handle, so it reports whether the app's current connection is logged in.
	 */
	private boolean loggedInTo(GatewayStandIn gateway) {
		for (Packet p : gateway.getReceived()) if (p instanceof LoginRequest) return TurboViewHelper.getHandle().loggedIn();
		return false;
	}

	@Test
	public void appSettingsConnectSavesReconnectsAndKeepsHistory() throws Exception {
		TurboVuiSettingsActivity tab = openTab("trbovui_settings", TurboVuiSettingsActivity.class);
		// The field shows host:port because the harness gateway's port is shown, following the
		// rule checked in portIsShownOnlyWhenNotTheDefault.
		assertEquals("127.0.0.1:" + harness.gateway.getPort(), text(tab, R.id.txtSettingsServerIP));
		assertEquals("dispatch", text(tab, R.id.txtSettingsUsername));
		assertEquals("secret", text(tab, R.id.txtSettingsPassword));

		// Settings opened from the menu while the tab is open: Connect still works.
		shadowOf(activity).clickMenuItem(R.id.settingsOption);
		// The menu starts settings for a result, and building the screen from that same intent
		// lets its result be passed back later through receiveResult.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		TurboVuiSettingsActivity menu = open(request, TurboVuiSettingsActivity.class);
		// The port comes back from getPort() and is used to build the address typed below.
		second = new GatewayStandIn(0, Paths.get("stubs/gateway.txt"));
		second.setLicensed(true);
		String address = "127.0.0.1:" + second.getPort();
		type(menu, R.id.txtSettingsServerIP, address);
		type(menu, R.id.txtSettingsUsername, "demo");
		type(menu, R.id.txtSettingsPassword, "demo");
		((Button) menu.findViewById(R.id.btnSaveIPAndConnect)).performClick();
		// Connect has to log in to the second gateway within 10000 ms; loggedInTo first checks
		// that this gateway got a LoginRequest.
		assertTrue(AppHarness.waitFor(() -> loggedInTo(second), 10000));
		AppHarness.waitForDialog(menu.getString(R.string.login_success));
		assertEquals("demo", stored().username);
		assertEquals(address, stored().ip);
		// Two entries means the one already stored plus the new one, which is appended at index 1.
		AppHarness.waitFor(() -> stored().getConnectionHistory().length == 2, 3000);
		ConnectionHistoryItem added = stored().getConnectionHistory()[1];
		assertEquals(address, added.getIP());
		assertEquals("demo", added.getUsername());

		// Connecting again to the same details adds no duplicate.
		((Button) menu.findViewById(R.id.btnSaveIPAndConnect)).performClick();
		// A fixed 1.5 s wait gives a second history write time to happen before the count is
		// checked.
		AppHarness.waitFor(() -> false, 1500);
		assertEquals(2, stored().getConnectionHistory().length);

		// Leaving with the details just connected to (host:port) asks for no second reconnect.
		menu.finish();
		// The address typed matches the one just connected to, so closing reports RESULT_CANCELED
		// and the main screen is not asked to reconnect.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());

		// Back in the app, new details typed in the menu's settings reconnect.
		shadowOf(activity).clickMenuItem(R.id.settingsOption);
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		menu = open(request, TurboVuiSettingsActivity.class);
		// This address differs from the second gateway's, the one last connected to, so finishing
		// reports RESULT_OK.
		type(menu, R.id.txtSettingsServerIP, "127.0.0.1:" + harness.gateway.getPort());
		menu.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		// Hands the result to the main screen as the platform would. The reconnect it triggers is
		// checked through the helper's port and then its login.
		shadowOf(activity).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertEquals(harness.gateway.getPort(), TurboViewHelper.getHandle().getPort());
		assertTrue(AppHarness.waitFor(() -> TurboViewHelper.getHandle().loggedIn(), 10000));
	}

	@Test
	public void connectWithAWrongPasswordThenTheRightOneThrowsNothing() {
		// The handler can run on any thread, so the list must allow concurrent adds. Comparing its
		// text with "[]" prints any caught exceptions if the check fails.
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			TurboVuiSettingsActivity tab = openTab("trbovui_settings", TurboVuiSettingsActivity.class);
			type(tab, R.id.txtSettingsPassword, "wrong");
			((Button) tab.findViewById(R.id.btnSaveIPAndConnect)).performClick();
			AppHarness.waitForDialog(tab.getString(R.string.wrong_password));
			type(tab, R.id.txtSettingsPassword, "secret");
			((Button) tab.findViewById(R.id.btnSaveIPAndConnect)).performClick();
			AppHarness.waitForDialog(tab.getString(R.string.login_success));
			assertEquals("[]", uncaught.toString());
		} finally {
			// Restores the process-wide handler so later tests in the same JVM keep the earlier
			// behaviour.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void twoScreensWritingAndReadingTheFileNeverReadTheDefaults() throws Exception {
		// Read once and then written back unchanged 300 times, so the only thing a read could see
		// change is a partial or default file.
		AppSettings settings = stored();
		Thread writer = new Thread(() -> {
			try {
				// Each write uses a new database object, like a separate screen would.
				for (int i = 0; i < 300; i++) new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).update(settings);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		writer.start();
		while (writer.isAlive()) assertEquals("dispatch", stored().username);
	}

	@Test
	public void historyPicksAnEntryAndDeletesOneAfterYes() throws Exception {
		// One entry for this machine in place of the default one for the demo gateway.
		AppSettings stored = stored();
		// Replaces the whole history array, so the dialog below lists exactly this one entry.
		stored.connectionHistory = new ConnectionHistoryItem[] { new ConnectionHistoryItem("Depot", "demo", "demo", "127.0.0.1:" + harness.gateway.getPort()) };
		new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).update(stored);
		TurboVuiSettingsActivity settings = openTab("trbovui_settings", TurboVuiSettingsActivity.class);
		((Button) settings.findViewById(R.id.btnSettingsHistory)).performClick();
		AlertDialog dialog = AppHarness.waitForDialog("Gateway History");
		// The history dialog's content view is the ListView that holds the entries.
		ListView history = (ListView) shadowOf(dialog).getView();
		assertEquals(1, history.getAdapter().getCount());
		// Picking the entry fills the address and username fields of the settings screen.
		shadowOf(history).performItemClick(0);
		assertEquals("127.0.0.1:" + harness.gateway.getPort(), text(settings, R.id.txtSettingsServerIP));
		assertEquals("demo", text(settings, R.id.txtSettingsUsername));

		((Button) settings.findViewById(R.id.btnSettingsHistory)).performClick();
		history = (ListView) shadowOf(AppHarness.waitForDialog("Gateway History")).getView();
		// Calls the long-click listener directly, with no row view and position 0, to ask for the
		// entry's deletion.
		history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
		AppHarness.click(AppHarness.waitForDialog("Confirm Delete"), DialogInterface.BUTTON_POSITIVE);
		// The deletion is checked in storage and in the open dialog's adapter, so both must be
		// updated.
		assertEquals(0, stored().getConnectionHistory().length);
		assertEquals(0, history.getAdapter().getCount());
	}

	@Test
	public void volumeSliderCheckBoxesAndWifiButton() {
		TurboVuiSettingsActivity settings = openTab("trbovui_settings", TurboVuiSettingsActivity.class);
		AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
		SeekBar slider = settings.findViewById(R.id.sldVolumeControl);
		TextView level = settings.findViewById(R.id.lblSettingsVolumeDisplay);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
		// setProgress alone does not count as a user drag, so the listener is called by hand with
		// fromUser true and then given onStopTrackingTouch, as a finished drag would do.
		slider.setProgress(0);
		drag.onProgressChanged(slider, 0, true);
		drag.onStopTrackingTouch(slider);
		AppHarness.waitFor(() -> false, 200);
		assertEquals("0", level.getText().toString());
		// At level 0 the label turns red, and at the stream's maximum it turns green; each level
		// also has to reach the music stream's volume.
		assertEquals(Color.RED, level.getCurrentTextColor());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		slider.setProgress(max);
		drag.onProgressChanged(slider, max, true);
		drag.onStopTrackingTouch(slider);
		AppHarness.waitFor(() -> false, 200);
		assertEquals(Color.GREEN, level.getCurrentTextColor());
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		((CheckBox) settings.findViewById(R.id.chkRememberVolume)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.chkWarnVolumeLow)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.chkVibrateOnCall)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.chkVibrateOnText)).setChecked(true);
		((Button) settings.findViewById(R.id.btnGOTOWiFiSettings)).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
		// Finishing the screen is what stores the check boxes, so stored() is read only
		// afterwards.
		settings.finish();
		AppSettings saved = stored();
		assertFalse(saved.getRememberVolume());
		assertFalse(saved.getWarnIfVolumeLow());
		assertTrue(saved.getVibrateOnRx());
		assertTrue(saved.getVibrateOnText());
		// Turning on vibrate-on-call also sets the shared flag in Constants, which the rest of the
		// app reads.
		assertTrue(Constants.VIBRATE_ON_RX_CALL);
	}

	@Test
	public void portIsShownOnlyWhenNotTheDefault() {
		// Constants holds the connection globally; with port 48222 the settings screen shows only
		// the host.
		Constants.setConnectionParams("127.0.0.5:48222", "a", "b");
		TurboVuiSettingsActivity settings = openTab("trbovui_settings", TurboVuiSettingsActivity.class);
		assertEquals("127.0.0.5", text(settings, R.id.txtSettingsServerIP));
		// An address with no port keeps the previous port, so 48222 is still reported after this
		// call.
		Constants.setConnectionParams("127.0.0.6", "a", "b");
		assertEquals(48222, Constants.getServerPort());
		Constants.setConnectionParams("127.0.0.7:5000", "a", "b");
		assertEquals("127.0.0.7", Constants.getServerIP());
		assertEquals(5000, Constants.getServerPort());
		Constants.setConnectionParams("127.0.0.5", "a", "b"); // as the screen shows, so closing it connects nowhere new
	}

	/**
	 * Row positions in the radio list as used below: 0 power, 1 permanent monitoring, 2 scanning,
	 * 3 zone and channel, 4 reboot, 5 gateway info.
	 */
	private static DefaultListItem item(RadioSettingsActivity radio, int position) {
		return (DefaultListItem) radio.getListView().getAdapter().getItem(position);
	}

	/**
	 * Takes the most recent dialog, checks its exact question, then presses Yes.
	 */
	private static void confirm(String question) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		AppHarness.click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void radioSettingsToggleConfirmAndFollowTheGateway() {
		RadioSettingsActivity radio = openTab("radio_settings", RadioSettingsActivity.class);
		ListView list = radio.getListView();
		assertEquals("High", item(radio, 0).getDescription());
		assertEquals("Off", item(radio, 2).getDescription());

		// Each confirmed toggle goes to the gateway, and the row's text changes only after the app
		// hears back, so the new value is polled for up to 5 s.
		shadowOf(list).performItemClick(0);
		confirm("Make transmission power low?");
		assertTrue(AppHarness.waitFor(() -> "Low".equals(item(radio, 0).getDescription()), 5000));

		shadowOf(list).performItemClick(1);
		confirm("Turn Permanent Monitoring on?");
		assertTrue(AppHarness.waitFor(() -> "On".equals(item(radio, 1).getDescription()), 5000));

		shadowOf(list).performItemClick(2);
		confirm("Turn scanning on?");
		assertTrue(AppHarness.waitFor(() -> "On".equals(item(radio, 2).getDescription()), 5000));
		// A second click on the same row asks the opposite question, so the toggle follows the
		// row's current state.
		shadowOf(list).performItemClick(2);
		confirm("Turn scanning off?");
		assertTrue(AppHarness.waitFor(() -> "Off".equals(item(radio, 2).getDescription()), 5000));

		shadowOf(list).performItemClick(4);
		confirm("Are you sure you want to reboot the radio?");
		// Reboot sends exactly one RestartRadioMsg, counted among the packets the gateway has
		// received.
		assertTrue(AppHarness.waitFor(() -> harness.received(RestartRadioMsg.class).size() == 1, 5000));

		shadowOf(list).performItemClick(5);
		// The info screen is started for a result, and its four rows travel as the extras "row0"
		// to "row3", built from the gateway's details.
		Intent info = shadowOf(radio).getNextStartedActivityForResult().intent;
		assertEquals("Gateway Name : Depot Gateway", info.getStringExtra("row0"));
		assertEquals("Gateway Version : 5.1.3", info.getStringExtra("row1"));
		assertEquals("Radio ID : 4101", info.getStringExtra("row2"));
		assertEquals("Radio Version : R02.10.01", info.getStringExtra("row3"));
	}

	@Test
	public void zonesAndChannelsPickOneOnTheGateway() {
		RadioSettingsActivity radio = openTab("radio_settings", RadioSettingsActivity.class);
		// Row 3 puts the current zone in its name and the current channel in its description.
		assertEquals("Zone : North", item(radio, 3).getName());
		assertEquals("Channel : Dispatch", item(radio, 3).getDescription());
		shadowOf(radio.getListView()).performItemClick(3);
		ChannelZoneActivity zones = open(shadowOf(radio).getNextStartedActivityForResult().intent, ChannelZoneActivity.class);
		ListView list = zones.getListView();
		// Zones and channels share one list of 7 rows: North at 0, its channels Dispatch at 1 and
		// Yard at 2, and South at 4.
		assertEquals(7, list.getAdapter().getCount());
		TextView north = (TextView) list.getAdapter().getView(0, null, list);
		TextView south = (TextView) list.getAdapter().getView(4, null, list);
		assertNotEquals(Typeface.DEFAULT, north.getTypeface()); // the current zone is bold
		assertEquals(Typeface.DEFAULT, south.getTypeface());
		View dispatch = list.getAdapter().getView(1, null, list);
		View yard = list.getAdapter().getView(2, null, list);
		// The current channel, Dispatch, is drawn white and the others gray; Yard's row also shows
		// an image for its channel type.
		assertEquals(Color.WHITE, ((TextView) dispatch.findViewById(R.id.menuitemtext)).getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) yard.findViewById(R.id.menuitemtext)).getCurrentTextColor());
		assertNotEquals(null, ((android.widget.ImageView) yard.findViewById(R.id.imgChannelItemType)).getDrawable());

		// Picking Yard closes the list at once and sends a ChannelZoneStateMsg with channel 2 in
		// zone 1. The radio row and the main screen's bottom line change only after the gateway's
		// reply.
		shadowOf(list).performItemClick(2);
		assertTrue(zones.isFinishing());
		assertTrue(AppHarness.waitFor(() -> !harness.received(ChannelZoneStateMsg.class).isEmpty(), 5000));
		assertEquals(2, harness.received(ChannelZoneStateMsg.class).get(0).channelID);
		assertEquals(1, harness.received(ChannelZoneStateMsg.class).get(0).zoneID);
		assertTrue(AppHarness.waitFor(() -> "Channel : Yard".equals(item(radio, 3).getDescription()), 5000));
		assertEquals("Yard", text(activity, R.id.lblBottomLine));
	}
}
