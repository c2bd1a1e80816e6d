package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;

import cti.turboview.data.AppSettings;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.maps.MapLocationOverlay;
import cti.turboview.messaging.Contact;
import cti.turboview.packet.RequestToSendAudio;
import cti.turboview.packet.SendTextMsg;
import cti.turboview.packet.UserAvailabilityStruct;
import cti.turboview.packet.UserStatusChangeMsg;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.data.User;
import cti.turboview.util.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/** Contacts, the messaging list, the conversation and the map, from the start. */
@RunWith(RobolectricTestRunner.class)
public class ContactsMessagingMapTest {
	private AppHarness harness;
	private DispatchActivity activity;
	private Spinner spinner;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		harness.gateway.setLicensed(true);
		AppSettings settings = harness.seedSettings("dispatch", "secret");
		settings.setVibrateOnText(true);
		// seedSettings has already written the settings, so the vibrate flag is written again,
		// before start reads the file.
		new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).update(settings);
		activity = harness.start();
		assertTrue(harness.waitForLogin());
		spinner = activity.findViewById(R.id.spnContacts);
		// Six rows: the sort row at position 0 plus the five contacts from the gateway; the wait
		// covers their arrival after login.
		assertTrue(AppHarness.waitFor(() -> spinner.getCount() == 6, 5000));
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * Builds and starts the tab's activity from the intent that the main TabHost holds for that
	 * tag.
	 */
	private <T extends Activity> T openTab(String tag, Class<T> type) {
		return Robolectric.buildActivity(type, harness.tabIntent(tag)).setup().get();
	}

	private static User user(long id, String name) {
		User u = new User();
		u.id = id;
		u.name = name;
		u.isMototrboRadio = true;
		return u;
	}

	private void status(long id, String name, UserAvailabilityStatus status, float lat, float lon) {
		// Sends one status entry from the gateway to every connected client, so each call changes
		// the status and position of a single user.
		UserAvailabilityStruct s = new UserAvailabilityStruct(status, 1L, user(id, name), lat, lon);
		harness.gateway.sendToAll(new UserStatusChangeMsg(new UserAvailabilityStruct[] { s }, true));
	}

	private List<String> spinnerLabels() {
		List<String> labels = new ArrayList<String>();
		// Starts at 1 to skip the sort row; each row is built fresh by the adapter, so the label
		// is what the adapter would show now.
		for (int i = 1; i < spinner.getCount(); i++) {
			View row = spinner.getAdapter().getView(i, null, spinner);
			labels.add(((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
		}
		return labels;
	}

	private Object icon(int position) {
		View row = spinner.getAdapter().getView(position, null, spinner);
		// Returns the bitmap itself so the tests can compare it by identity with what
		// ImageCache.getImage returns for a drawable.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgContactStatus)).getDrawable()).getBitmap();
	}

	@Test
	public void contactsListRadiosWithIconsSortAndBecomeThePttTarget() {
		View sortRow = spinner.getAdapter().getView(0, null, spinner);
		Button sort = sortRow.findViewById(R.id.btnSort);
		assertEquals("1 - 9", sort.getText().toString());
		assertEquals("DEFAULT", ((Contact) spinner.getItemAtPosition(1)).getUser().name);
		assertEquals(List.of("DEFAULT", "All Trucks : (3001)", "Truck 1 : (2001)", "Truck 2 : (2002)", "Truck 3 : (2003)"), spinnerLabels());
		// Positions follow the labels above: 2 is the group, 3 is Truck 1 and 5 is Truck 3.
		assertSame(ImageCache.getImage(activity.getResources(), R.drawable.radio_group), icon(2));
		assertSame(ImageCache.getImage(activity.getResources(), R.drawable.radio_user_available), icon(3));
		assertSame(ImageCache.getImage(activity.getResources(), R.drawable.radio_user_unavailable), icon(5));

		sort.performClick();
		// After the click the group 3001 moves from just after DEFAULT to the end, and the entries
		// after DEFAULT run in ascending id order.
		assertEquals(List.of("DEFAULT", "Truck 1 : (2001)", "Truck 2 : (2002)", "Truck 3 : (2003)", "All Trucks : (3001)"), spinnerLabels());

		// After the sort, Truck 3 sits at position 4 (DEFAULT 1, 2001 2, 2002 3, 2003 4, 3001 5),
		// so the icon there turns to the available one once the status arrives.
		status(2003, "Truck 3", UserAvailabilityStatus.AVAILABLE(), 0, 0);
		assertTrue(AppHarness.waitFor(() -> icon(4) == ImageCache.getImage(activity.getResources(), R.drawable.radio_user_available), 5000));

		// The Users tab lists the same contacts; a tap makes one the PTT target.
		UserListActivity users = openTab("users", UserListActivity.class);
		ListView list = users.getListView();
		// The Users tab's list holds as many entries as the spinner.
		assertEquals(spinner.getCount(), list.getAdapter().getCount());
		int truck2 = -1;
		// Looks up Truck 2's position by id instead of assuming one.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Contact) list.getAdapter().getItem(i)).getUser().id == 2002) truck2 = i;
		}
		shadowOf(list).performItemClick(truck2);
		View ptt = activity.findViewById(R.id.btnRecord);
		long now = SystemClock.uptimeMillis();
		// The touch-down sends a RequestToSendAudio to the gateway, and its user shows which
		// contact the list tap selected; the matching ACTION_UP then releases the button.
		ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(AppHarness.waitFor(() -> !harness.received(RequestToSendAudio.class).isEmpty(), 5000));
		assertEquals(2002, harness.received(RequestToSendAudio.class).get(0).user.id);
		ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Under xhdpi the layout's text size converts to more pixels than at the default density; each
	 * adapter row is checked against a row inflated from the same layout, so any extra scaling by
	 * the adapter would show.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void contactRowsKeepTheirTextSizeOnADenseScreen() {
		View fresh = LayoutInflater.from(activity).inflate(R.layout.contact_row, null);
		float size = ((TextView) fresh.findViewById(R.id.bottomtext)).getTextSize();
		for (int i = 1; i < spinner.getCount(); i++) {
			View row = spinner.getAdapter().getView(i, null, spinner);
			float shown = ((TextView) row.findViewById(R.id.bottomtext)).getTextSize();
			// The selected row (DEFAULT) is 4 pixels larger, the others as laid out.
			assertEquals(i == 1 ? size + 4 : size, shown, 0.01f);
		}
	}

	private TextMessagingActivity messaging;

	/**
	 * Searches the messaging list by user id and returns the lower text view of that row, or null
	 * while the user is not listed; the waits below poll it.
	 */
	private TextView latestText(long userId) {
		ListView list = messaging.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((cti.turboview.gui.TextMessageContact) list.getAdapter().getItem(i)).getUser().id == userId) {
				return list.getAdapter().getView(i, null, list).findViewById(R.id.txtTextContactBottom);
			}
		}
		return null;
	}

	@Test
	public void conversationSendsValidTextsShowsBothWaysAndOpensThePreview() {
		messaging = openTab("texting", TextMessagingActivity.class);
		assertTrue(AppHarness.waitFor(() -> messaging.getListView().getAdapter().getCount() == 7, 5000));
		int truck1 = -1;
		for (int i = 0; i < 7; i++) {
			if (((cti.turboview.gui.TextMessageContact) messaging.getListView().getAdapter().getItem(i)).getUser().id == 2001) truck1 = i;
		}
		shadowOf(messaging.getListView()).performItemClick(truck1);
		// The tap starts the conversation for a result, which Robolectric only records, so the
		// activity is built from the recorded intent.
		Intent open = shadowOf(messaging).getNextStartedActivityForResult().intent;
		ActivityController<TextMessageConversationActivity> c = Robolectric.buildActivity(TextMessageConversationActivity.class, open).setup();
		TextMessageConversationActivity convo = c.get();
		assertEquals("Messaging for : Truck 1", convo.getTitle().toString());
		EditText text = convo.findViewById(R.id.txtTextMsg);
		Button send = convo.findViewById(R.id.btnSendText);
		TextView counter = convo.findViewById(R.id.lblTextMsgCharCount);

		// A blank text and a text of 141 characters are sent first; neither reaches the gateway,
		// as the count of exactly one SendTextMsg below proves.
		text.setText("   ");
		send.performClick();
		text.setText("x".repeat(141));
		send.performClick();
		// 129 characters plus the typed key make 130, leaving 140 - 130 = 10, which is what the
		// counter reads.
		text.setText("x".repeat(129));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("10 / 140", counter.getText().toString());
		text.setText("On my way");
		send.performClick();
		assertTrue(AppHarness.waitFor(() -> harness.received(SendTextMsg.class).size() == 1, 5000));
		assertEquals("On my way", harness.received(SendTextMsg.class).get(0).text);
		assertEquals(2001, harness.received(SendTextMsg.class).get(0).toUser.id);
		assertEquals(View.GONE, counter.getVisibility());

		ListView bubbles = convo.findViewById(R.id.textconvo_list);
		assertTrue(AppHarness.waitFor(() -> bubbles.getAdapter().getCount() == 2, 5000));
		View mine = bubbles.getAdapter().getView(0, null, bubbles);
		View theirs = bubbles.getAdapter().getView(1, null, bubbles);
		// A text to the selected user takes the left bubble, one from that user the right.
		assertEquals("On my way", ((TextView) mine.findViewById(R.id.txt_textbubble_left)).getText().toString());
		assertEquals("Copy: On my way", ((TextView) theirs.findViewById(R.id.txt_textbubble_right)).getText().toString());
		// The reply makes the phone vibrate for 1000 ms because setUp turned vibrate-on-text on.
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());

		// The messaging list shows the latest text.
		assertTrue(AppHarness.waitFor(() -> latestText(2001) != null && latestText(2001).getText().toString().contains("On my way"), 5000));

		// Tapping the sent bubble opens the preview for a result; the preview holds the text in a
		// view with id 1.
		shadowOf(bubbles).performItemClick(0);
		Intent preview = shadowOf(convo).getNextStartedActivityForResult().intent;
		TextPreviewBlowup blowup = Robolectric.buildActivity(TextPreviewBlowup.class, preview).setup().get();
		assertEquals("Sent to : Truck 1", blowup.getTitle().toString());
		assertNotNull(blowup.findViewById(1));
		assertEquals("On my way", ((TextView) blowup.findViewById(1)).getText().toString());
	}

	private static MapLocationOverlay overlay(GoogleMapsActivity map) {
		ViewGroup content = map.findViewById(android.R.id.content);
		// In the map activity, the MapView is the first child of the content view, and the
		// location overlay is the MapView's first overlay.
		return (MapLocationOverlay) ((MapView) content.getChildAt(0)).getOverlays().get(0);
	}

	@Test
	public void mapShowsPositionedUsersFollowsUpdatesAndKeepsZoom() {
		shadowOf(activity).clickMenuItem(R.id.mapOption);
		// The menu opens the map for a result, so the map is built from the recorded intent.
		Intent fromMenu = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<GoogleMapsActivity> c = Robolectric.buildActivity(GoogleMapsActivity.class, fromMenu).setup();
		MapLocationOverlay markers = overlay(c.get());
		assertEquals("2001 Truck 1", markers.getLocation(2001).getName());
		// Latitudes are held in millionths of a degree, so 51507400 is 51.5074 degrees, compared
		// within 1.
		assertEquals(51507400, markers.getLocation(2001).getPoint().getLatitudeE6(), 1);
		assertNotNull(markers.getLocation(2002));
		assertNull(markers.getLocation(2003)); // unavailable
		assertNull(markers.getLocation(3001)); // no position

		// Truck 2 moves, Truck 3 becomes available with a position, and Truck 1 becomes
		// unavailable; the wait checks that the last removes a marker and the second adds one.
		status(2002, "Truck 2", UserAvailabilityStatus.AVAILABLE(), 51.6f, -0.2f);
		status(2003, "Truck 3", UserAvailabilityStatus.AVAILABLE(), 51.4f, -0.3f);
		status(2001, "Truck 1", UserAvailabilityStatus.UNAVAILABLE(), 51.5f, -0.1f);
		assertTrue(AppHarness.waitFor(() -> markers.getLocation(2001) == null && markers.getLocation(2003) != null, 5000));
		// 51.6f is not exact as a float (about 51.5999985), so the converted value can sit a few
		// units below 51600000; the tolerance of 10 allows for that.
		assertEquals(51600000, markers.getLocation(2002).getPoint().getLatitudeE6(), 10);

		MapView mapView = (MapView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
		mapView.getController().setZoom(9);
		// The zoom level set here must survive a pause and resume of the activity.
		c.pause().resume();
		assertEquals(9, mapView.getZoomLevel());

		// A map opened from the tab starts with no markers and fills from status messages that
		// arrive after it opens.
		GoogleMapsActivity tab = openTab("map", GoogleMapsActivity.class);
		assertFalse(overlay(tab).hasLocations());
		status(2002, "Truck 2", UserAvailabilityStatus.AVAILABLE(), 51.6f, -0.2f);
		assertTrue(AppHarness.waitFor(() -> overlay(tab).getLocation(2002) != null, 5000));
	}
}
