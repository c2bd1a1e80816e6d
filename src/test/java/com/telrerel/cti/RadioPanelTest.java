/*
 * Covers the gateway connection's upkeep and the radio panel mirrored on DispatchActivity: connect
 * and disconnect toasts, reconnection after a drop or a silent peer, recovery from bytes that do
 * not form a packet, and a listener removing itself during an event. It also checks how
 * RadioDisplayMsg and IndicatorsUpdateMsg packets style the display lines and LEDs, and which
 * button codes and press states the panel sends. setUp logs in to a licensed gateway before each
 * test. Two tests return new address details through the menu's settings result, pointing the app
 * at a raw ServerSocket they control.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cti.turboview.gui.LEDIndicator;
import cti.turboview.packet.CompletePacket;
import cti.turboview.packet.IndicatorsUpdateMsg;
import cti.turboview.packet.PressButtonMsg;
import cti.turboview.packet.PacketHeader;
import cti.turboview.packet.RadioDisplayMsg;
import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.protocol.ClientConnection;
import cti.turboview.protocol.listeners.IConnectionListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Connection upkeep, the display mirror and the radio buttons, from the start. */
@RunWith(RobolectricTestRunner.class)
public class RadioPanelTest {
	private AppHarness harness;
	private DispatchActivity activity;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		harness.gateway.setLicensed(true);
		harness.seedSettings("dispatch", "secret");
		activity = harness.start();
		assertTrue(harness.waitForLogin());
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Button packets the gateway has received, in arrival order.
	 */
	private List<PressButtonMsg> presses() {
		return harness.received(PressButtonMsg.class);
	}

	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// A touch at the given x and y 10; a down and an up at different x make a swipe.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	@Test
	public void gatewayGoingAwayAndComingBackIsShownAndLoggedInAgain() throws Exception {
		// The toast includes the name the gateway announced.
		assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast("Connected to Depot Gateway"), 5000));
		harness.gateway.stop();
		assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast("Disconnected from Depot Gateway"), 10000));
		// A drop clears the top display line and hides the green LED.
		assertEquals("", view(R.id.lblTopLine).getText().toString());
		assertEquals(View.INVISIBLE, view(R.id.lblGreenLEDIndicator).getVisibility());
		assertFalse(TurboViewHelper.getHandle().loggedIn());

		// Cleared so the reconnect toast and the count below start fresh.
		ShadowToast.reset();
		harness.restartGateway().setLicensed(true);
		assertTrue(harness.waitForLogin());
		assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast("Connected to Depot Gateway"), 5000));
		int toasts = ShadowToast.shownToastCount();
		// Always false: waits the full three seconds before counting again.
		AppHarness.waitFor(() -> false, 3000); // later connection events bring no new toast
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** New details returned from the menu's Settings, as the app then reconnects to them. */
	private void pointAppAt(int port) {
		shadowOf(activity).clickMenuItem(R.id.settingsOption);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Extras IP (as host:port), USER and PASS, as settings would return them.
		Intent result = new Intent().putExtra("IP", "127.0.0.1:" + port).putExtra("USER", "dispatch").putExtra("PASS", "secret");
		// RESULT_OK makes the activity take these details and reconnect.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	@Test
	public void silentGatewayIsDroppedAfterTenSecondsAndReconnected() throws Exception {
		List<Socket> accepted = new CopyOnWriteArrayList<Socket>();
		List<Long> times = new CopyOnWriteArrayList<Long>();
		// Port 0 picks a free port; backlog 5, bound to loopback only.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true) {
						// Records each accept time; the loop ends when closing the server socket
						// makes accept throw.
						accepted.add(silent.accept());
						times.add(System.currentTimeMillis());
					}
				} catch (IOException closed) {
				}
			}).start();
			// Settings from the menu point the app at a gateway that accepts and never speaks.
			pointAppAt(silent.getLocalPort());
			// A link held for 10 s without a byte is closed, and the app connects again.
			assertTrue(AppHarness.waitFor(() -> {
				// Two accepts at least 9 s apart show the roughly 10 s idle drop at work, not
				// quick retries.
				for (int i = 1; i < times.size(); i++) if (times.get(i) - times.get(i - 1) >= 9000) return true;
				return false;
			}, 20000));
		} finally {
			// try-with-resources closes the server socket before finally runs, so only the
			// accepted sockets are left to close here.
			for (Socket s : accepted) s.close();
		}
	}

	private static byte[] frame(RadioDisplayMsg msg) throws Exception {
		PacketHeader header = new PacketHeader();
		// Frames the message as a gateway sends it: header flagged compact serialized, bytes
		// little-endian.
		header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
		return new CompletePacket(header, msg).getBytes(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void bytesWithABadHeaderAreSkippedAndTheNextPacketIsRead() throws Exception {
		byte[] first = frame(new RadioDisplayMsg((byte) 0, "ONE", false, (byte) 1, false, (byte) 1, 1L));
		// Twelve bytes that do not form a valid header, placed between the two good packets.
		byte[] garbage = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		byte[] second = frame(new RadioDisplayMsg((byte) 0, "SECOND LINE", false, (byte) 1, false, (byte) 1, 2L));
		List<Socket> accepted = new CopyOnWriteArrayList<Socket>();
		try (ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true) {
						Socket s = gateway.accept();
						accepted.add(s);
						// Every new connection gets the same bytes: good packet, garbage, good
						// packet.
						s.getOutputStream().write(first);
						s.getOutputStream().write(garbage);
						s.getOutputStream().write(second);
					}
				} catch (IOException closed) {
				}
			}).start();
			// Unanswered logins make the app reconnect each round, and each drop clears the
			// display, so what counts is that the line was shown at all.
			List<String> shown = new CopyOnWriteArrayList<String>();
			view(R.id.lblTopLine).addTextChangedListener(new android.text.TextWatcher() {
				@Override public void beforeTextChanged(CharSequence t, int start, int count, int after) { }
				@Override public void onTextChanged(CharSequence t, int start, int before, int count) { shown.add(t.toString()); }
				@Override public void afterTextChanged(android.text.Editable e) { }
			});
			pointAppAt(gateway.getLocalPort());
			// SECOND LINE appearing proves reading resumed after the garbage.
			assertTrue(AppHarness.waitFor(() -> shown.contains("SECOND LINE"), 10000));
		} finally {
			for (Socket s : accepted) s.close();
		}
	}

	@Test
	public void connectionListenerRemovingItselfLeavesTheOthersTheirEvents() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		AtomicInteger events = new AtomicInteger();
		IConnectionListener[] leaving = new IConnectionListener[1];
		// The one-element array lets the lambda refer to itself so it can remove itself during an
		// event.
		leaving[0] = e -> helper.removeConnectionListener(leaving[0]);
		helper.addConnectionListener(leaving[0]);
		helper.addConnectionListener(e -> { });
		helper.addConnectionListener(e -> events.incrementAndGet());
		// Connection events come about every 2.5 s, and keep coming after the removal.
		assertTrue(AppHarness.waitFor(() -> events.get() >= 3, 10000));
		// The connection stays logged in after the removal.
		assertTrue(helper.loggedIn());
	}

	@Test
	public void connectionIsClosedUntilItConnects() throws Exception {
		// A separate connection to the harness gateway, not the helper's.
		ClientConnection connection = new ClientConnection("127.0.0.1", harness.gateway.getPort(), "dispatch", "secret");
		try {
			// Reports closed before any connect attempt.
			assertTrue(connection.isClosed());
			connection.forceConnect();
			assertTrue(AppHarness.waitFor(connection::socketIsConnected, 5000));
			assertFalse(connection.isClosed());
		} finally {
			// Destroyed in finally so the connection does not outlive the test.
			connection.destroy();
		}
	}

	@Test
	public void radioRestartToastsLostThenMade() {
		// After a reboot request, the gateway's radio link is reported lost and then made again.
		TurboViewHelper.getHandle().sendRebootRadio();
		assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast("Radio connection to gateway lost."), 5000));
		assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast("Radio connection to gateway made."), 5000));
	}

	@Test
	public void displayRegionsCarrySizeBoldInversionAndAlignment() {
		// Region 0 lands on the top line and region 2 on the bottom line; each message's other
		// fields set the styles checked below.
		harness.gateway.sendToAll(new RadioDisplayMsg((byte) 0, "CALL 2001", true, (byte) 2, true, (byte) 2, 1L));
		harness.gateway.sendToAll(new RadioDisplayMsg((byte) 2, "Busy", false, (byte) 1, false, (byte) 1, 2L));
		TextView top = view(R.id.lblTopLine);
		TextView bottom = view(R.id.lblBottomLine);
		assertTrue(AppHarness.waitFor(() -> "CALL 2001".contentEquals(top.getText()) && "Busy".contentEquals(bottom.getText()), 5000));
		// Sizes are in sp, so pixels are sp times scaledDensity: 36 for the first message, 30 for
		// the second.
		assertEquals(36f * activity.getResources().getDisplayMetrics().scaledDensity, top.getTextSize(), 0.01f);
		assertEquals(Typeface.DEFAULT_BOLD, top.getTypeface());
		assertEquals(0x9F000000, ((ColorDrawable) top.getBackground()).getColor());
		assertEquals(-3155557, top.getCurrentTextColor());
		// Only the horizontal gravity bits are compared.
		assertEquals(Gravity.CENTER_HORIZONTAL, top.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		assertEquals(30f * activity.getResources().getDisplayMetrics().scaledDensity, bottom.getTextSize(), 0.01f);
		assertEquals(Typeface.DEFAULT, bottom.getTypeface());
		assertEquals(0xFF000000, bottom.getCurrentTextColor());
		assertEquals(Gravity.RIGHT, bottom.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void indicatorsTurnLedsOnOffAndBlinking() {
		LEDIndicator red = activity.findViewById(R.id.lblRedLEDIndicator);
		LEDIndicator green = activity.findViewById(R.id.lblGreenLEDIndicator);
		LEDIndicator yellow = activity.findViewById(R.id.lblYellowLEDIndicator);
		// Ids and states pair by position; the assertions show 11 drives red, 12 green and 15
		// yellow, with state 7 making yellow blink.
		harness.gateway.sendToAll(new IndicatorsUpdateMsg(new char[] { 11, 12, 15, 99 }, new byte[] { 1, 0, 7, 1 }));
		assertTrue(AppHarness.waitFor(() -> red.getVisibility() == View.VISIBLE && green.getVisibility() == View.INVISIBLE, 5000));
		// Yellow turning visible and then invisible is the blink.
		assertTrue(AppHarness.waitFor(() -> yellow.getVisibility() == View.VISIBLE, 3000));
		assertTrue(AppHarness.waitFor(() -> yellow.getVisibility() == View.INVISIBLE, 3000));
		assertEquals(View.VISIBLE, red.getVisibility());

		// State 5 on 11 turns red off and state 0 on 15 stops yellow.
		harness.gateway.sendToAll(new IndicatorsUpdateMsg(new char[] { 11, 15 }, new byte[] { 5, 0 }));
		assertTrue(AppHarness.waitFor(() -> red.getVisibility() == View.INVISIBLE && yellow.getVisibility() == View.INVISIBLE, 5000));
		// Waits 600 ms to confirm yellow has stopped blinking.
		AppHarness.waitFor(() -> false, 600);
		assertEquals(View.INVISIBLE, yellow.getVisibility());
	}

	@Test
	public void eachButtonSendsItsCodeShortAndLong() throws Exception {
		int[] ids = { R.id.btnBack, R.id.btnLeft, R.id.btnRight, R.id.btnUp, R.id.btnDown, R.id.btnP1, R.id.btnP2, R.id.btnP3, R.id.btnP4, R.id.btnMenu, R.id.btnOK };
		// Expected codes, in the same order as ids; each quick tap must send state 2.
		int[] codes = { 129, 128, 130, 82, 83, 160, 161, 162, 163, 139, 85 };
		for (int id : ids) {
			touch(activity.findViewById(id), MotionEvent.ACTION_DOWN, 5);
			touch(activity.findViewById(id), MotionEvent.ACTION_UP, 5);
		}
		View menu = activity.findViewById(R.id.btnMenu);
		// Menu held for a real 1.1 s to get a long press, which sends state 3.
		touch(menu, MotionEvent.ACTION_DOWN, 5);
		Thread.sleep(1100);
		touch(menu, MotionEvent.ACTION_UP, 5);
		// Eleven taps and one long press make twelve packets.
		assertTrue(AppHarness.waitFor(() -> presses().size() == 12, 5000));
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i], presses().get(i).id);
			assertEquals(2, presses().get(i).state);
		}
		// The twelfth packet is the long menu press.
		assertEquals(139, presses().get(11).id);
		assertEquals(3, presses().get(11).state);
	}

	@Test
	public void swipesOnTheDisplayChangeChannelButShortMovesDoNot() {
		View display = activity.findViewById(R.id.radio_display);
		TextView bottom = view(R.id.lblBottomLine);
		// A 200 px swipe to the right moves the bottom line to Yard, and the swipe back to the
		// left returns it to Dispatch.
		touch(display, MotionEvent.ACTION_DOWN, 100);
		touch(display, MotionEvent.ACTION_UP, 300);
		assertTrue(AppHarness.waitFor(() -> "Yard".contentEquals(bottom.getText()), 5000));
		touch(display, MotionEvent.ACTION_DOWN, 300);
		touch(display, MotionEvent.ACTION_UP, 100);
		assertTrue(AppHarness.waitFor(() -> "Dispatch".contentEquals(bottom.getText()), 5000));
		int sent = presses().size();
		// A 40 px move is too short for a swipe and sends nothing.
		touch(display, MotionEvent.ACTION_DOWN, 100);
		touch(display, MotionEvent.ACTION_UP, 140);
		AppHarness.waitFor(() -> false, 500);
		assertEquals(sent, presses().size());
		// The last packet is the leftward swipe's code 83, the same code the down button sends.
		assertEquals(83, presses().get(sent - 1).id);
	}
}
