/*
 * Exercises push-to-talk and incoming audio end to end. A scripted microphone feeds the recorder,
 * the PTT button is pressed with synthetic touch events, and the gateway's received packets are
 * checked for order, stream ids and GSM framing. The gateway then sends audio back, and
 * SpeakerShadow captures the decoded samples and playback rates so they can be compared with what
 * was sent. setUp seeds a licensed login with vibrate-on-receive, clears the speaker captures,
 * installs the microphone and a MediaPlayer listener, then starts the activity and waits for
 * login; players records which raw sounds the app played.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;

import codec.abstraction.GSMCodec;
import cti.turboview.data.AppSettings;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.messaging.Contact;
import cti.turboview.packet.AudioStreamBegin;
import cti.turboview.packet.AudioStreamData;
import cti.turboview.packet.AudioStreamEnd;
import cti.turboview.packet.GatewayNameMsg;
import cti.turboview.packet.RequestToSendAudio;
import cti.turboview.packet.RequestToSendAudioReply;
import cti.turboview.protocol.data.AudioFormatCompression;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.PCMAudioFormat;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** Push-to-talk and incoming audio, from the start against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerShadow.class)
public class PushToTalkTest {
	private static final int BLOCK = 5512; // AudioRecord's minimum buffer here, in samples

	private AppHarness harness;
	private DispatchActivity activity;
	private Button ptt;
	/**
	 * Copy-on-write so played can iterate it while new players are still being added.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
	/**
	 * Running count of samples the microphone has produced; it keeps the tone's phase continuous
	 * and sets its loudness step.
	 */
	private int micSamples;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		harness.gateway.setLicensed(true);
		AppSettings settings = harness.seedSettings("dispatch", "secret");
		settings.setVibrateOnRx(true);
		new TurboVuiSettingsDatabase(RuntimeEnvironment.getApplication()).update(settings);
		SpeakerShadow.PLAYED.clear();
		SpeakerShadow.RATES.clear();
		// The microphone hears a 440 Hz tone that grows louder block by block. The first blocks
		// come at once, as a device's backlog does; later ones at the pace of the samples.
		AppHarness.playDevice((buffer, offset, size) -> {
			for (int i = 0; i < size; i++, micSamples++) {
				// Amplitude rises 1500 per block and caps at 12000: samples 0 to 5511 get 1500,
				// 5512 to 11023 get 3000, reaching the cap at block index 7.
				double amplitude = Math.min(12000, 1500 * (1 + micSamples / BLOCK));
				// A 440 Hz sine sampled at 11025 Hz.
				buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * micSamples / 11025.0));
			}
			// After three blocks (16536 samples) each read sleeps as long as its samples would
			// last at 11025 Hz; for example 1102 samples give 1102000 / 11025 = 99 ms.
			if (micSamples > 3 * BLOCK) AppHarness.pause(size * 1000L / 11025);
			return size;
		});
		// Records every MediaPlayer shadow the app creates; tearDown removes the listener again.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		activity = harness.start();
		ptt = activity.findViewById(R.id.btnRecord);
		assertTrue(harness.waitForLogin());
	}

	@After
	public void tearDown() {
		ShadowMediaPlayer.setCreateListener(null);
		harness.stop();
	}

	private void select(long userId) {
		Spinner spinner = activity.findViewById(R.id.spnContacts);
		// Waits until the spinner holds more than three contacts, then selects the one with the
		// given user id.
		assertTrue(AppHarness.waitFor(() -> spinner.getCount() > 3, 5000));
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((Contact) spinner.getItemAtPosition(i)).getUser().id == userId) spinner.setSelection(i);
		}
		// Always false: a fixed 200 ms pause for the selection to take effect.
		AppHarness.waitFor(() -> false, 200);
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		// A touch at (10, 10) whose down time and event time are both now.
		ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	/** Whether the app has played the raw sound. */
	private boolean played(int raw) {
		for (ShadowMediaPlayer p : players) {
			// Raw sounds are matched by their android.resource URI made of the app package and the
			// resource id.
			if (DataSource.toDataSource("android.resource://com.telrerel.cti/" + raw).equals(p.getDataSource())) return true;
		}
		return false;
	}

	private static int background(Button b) {
		// The resource id the background drawable came from tells the keyed, dekeyed and disabled
		// states apart.
		return shadowOf(b.getBackground()).getCreatedFromResId();
	}

	private static double rms(short[] s, int from, int to) {
		// Root mean square over samples from inclusive to exclusive, summed in double.
		double sum = 0;
		for (int i = from; i < to; i++) sum += s[i] * (double) s[i];
		return Math.sqrt(sum / (to - from));
	}

	@Test
	public void heldPttStreamsGsmFramesInOrderAndTheCallBackIsPlayed() throws Exception {
		select(2001);
		touch(MotionEvent.ACTION_DOWN);
		// The button stays held until six data packets have reached the gateway.
		assertTrue(AppHarness.waitFor(() -> harness.received(AudioStreamData.class).size() >= 6, 15000));
		assertEquals(R.drawable.btnptt_keyed, background(ptt));
		assertTrue(played(R.raw.ptt));
		touch(MotionEvent.ACTION_UP);
		// Moves the clock past the release debounce so the stream end is sent.
		AppHarness.advance(600); // the PTT debounce
		assertTrue(AppHarness.waitFor(() -> harness.received(AudioStreamEnd.class).size() == 1, 5000));
		assertEquals(R.drawable.btnptt_dekeyed, background(ptt));

		assertEquals(2001, harness.received(RequestToSendAudio.class).get(0).user.id);
		AudioStreamBegin begin = harness.received(AudioStreamBegin.class).get(0);
		assertEquals(AudioFormatCompression.OPENGSM(), begin.audioFormat.compression);
		List<AudioStreamData> data = harness.received(AudioStreamData.class);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < data.size(); i++) {
			// Packet indices run 0, 1, 2 and on without gaps, each packet carries the begin's
			// stream id, and each payload is whole GSM frames.
			assertEquals(i, data.get(i).idx);
			assertEquals(begin.aid, data.get(i).aid);
			assertEquals(0, data.get(i).data.length % GSMCodec.FRAME_BYTES);
			frames.write(data.get(i).data);
		}
		assertEquals(begin.aid, harness.received(AudioStreamEnd.class).get(0).aid);
		// The blocks arrive as they were recorded: each one louder than the last.
		short[] sent = new GSMCodec(16).decode(frames.toByteArray(), frames.size());
		for (int b = 1; b < 5; b++) {
			// Blocks 0 to 4 were recorded at amplitudes 1500 to 7500, so RMS rises block to block
			// only if they were sent in recording order.
			assertTrue("block " + b + " out of order", rms(sent, b * BLOCK, (b + 1) * BLOCK) > rms(sent, (b - 1) * BLOCK, b * BLOCK));
		}

		// Incoming audio: the gateway calls back with the same frames; the app grants, decodes and plays them.
		assertTrue(AppHarness.waitFor(() -> !harness.received(RequestToSendAudioReply.class).isEmpty(), 5000));
		assertTrue(harness.received(RequestToSendAudioReply.class).get(0).success);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate-on-receive is on, so receiving brings a one-second vibration.
		assertTrue(AppHarness.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 1000, 5000));
		assertTrue(AppHarness.waitFor(() -> played().length >= sent.length, 15000));
		// Over the shorter of the two lengths, the played samples must closely match those decoded
		// from the sent frames.
		assertTrue(correlation(sent, played()) > 0.95);
		// The VOIPAudioPlayer thread must end once the stream is over.
		assertTrue(AppHarness.waitFor(() -> !playerRunning(), 8000));
	}

	private static short[] played() {
		// Joins all captured speaker buffers in capture order.
		int n = 0;
		for (short[] s : SpeakerShadow.PLAYED) n += s.length;
		short[] all = new short[n];
		int at = 0;
		for (short[] s : SpeakerShadow.PLAYED) {
			System.arraycopy(s, 0, all, at, s.length);
			at += s.length;
		}
		return all;
	}

	private static double correlation(short[] a, short[] b) {
		double xy = 0, xx = 0, yy = 0;
		for (int i = 0; i < a.length && i < b.length; i++) {
			xy += a[i] * (double) b[i];
			xx += a[i] * (double) a[i];
			yy += b[i] * (double) b[i];
		}
		// Normalised correlation at zero lag: 1 for the same shape at any positive scale; NaN if
		// either side is all zeros.
		return xy / Math.sqrt(xx * yy);
	}

	private static boolean playerRunning() {
		// Looks for a live thread named VOIPAudioPlayer among all threads in the JVM.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("VOIPAudioPlayer") && t.isAlive()) return true;
		return false;
	}

	@Test
	public void refusalPlaysTheErrorSoundAndFreesTheLock() {
		select(2003); // unavailable: the gateway refuses
		touch(MotionEvent.ACTION_DOWN);
		// The refusal is heard as the error sound.
		assertTrue(AppHarness.waitFor(() -> played(R.raw.errorhonk), 5000));
		touch(MotionEvent.ACTION_DOWN); // still held: only a freed lock lets this press through
		assertTrue(AppHarness.waitFor(() -> harness.received(RequestToSendAudio.class).size() == 2, 5000));
		// No stream begins for a refused request.
		assertFalse(harness.received(AudioStreamBegin.class).size() > 0);
	}

	@Test
	public void cancelledStreamIsEndedWithoutBeginning() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		// Packets reach the listeners one at a time: holding one back holds back the reply too,
		// so the stream is cancelled before its reply arrives, as a quick release does.
		CountDownLatch held = new CountDownLatch(1);
		helper.addListener(GatewayNameMsg.class, event -> {
			try {
				// Waits at most five seconds, so a failed test cannot stall packet delivery for
				// good.
				held.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		harness.gateway.sendToAll(new GatewayNameMsg("Depot Gateway"));
		// Asks to send audio to user 2001 directly through the helper; the returned char is the
		// local stream id.
		char id = helper.sendAudio(truckUser(2001));
		assertTrue(AppHarness.waitFor(() -> harness.received(RequestToSendAudio.class).size() == 1, 5000));
		// Cancelled while the reply is still held back; counting down afterwards lets the reply
		// reach an already cancelled stream.
		helper.cancelStream(id);
		held.countDown();
		assertTrue(AppHarness.waitFor(() -> harness.received(AudioStreamEnd.class).size() == 1, 5000));
		// The end carries the cancelled stream's id, even though no begin was ever sent.
		assertEquals(id, harness.received(AudioStreamEnd.class).get(0).aid.sourceStreamID);
		assertTrue(harness.received(AudioStreamBegin.class).isEmpty());
		assertFalse(helper.isRecording());
	}

	private static cti.turboview.protocol.data.User truckUser(long id) {
		// A minimal user with only its id set.
		cti.turboview.protocol.data.User u = new cti.turboview.protocol.data.User();
		u.id = id;
		return u;
	}

	@Test
	public void endOfAnUnknownStreamLeavesThePlayingOneAlone() {
		AudioID playing = new AudioID();
		playing.sourceStreamID = 7;
		AudioID unknown = new AudioID();
		unknown.sourceStreamID = 8;
		AudioStreamBegin begin = new AudioStreamBegin();
		begin.aid = playing;
		begin.audioFormat = new PCMAudioFormat((char) 11025, (char) 16, AudioFormatCompression.OPENGSM());
		harness.gateway.sendToAll(begin);
		// An end for stream 8 arrives while stream 7 is open and must not stop it.
		harness.gateway.sendToAll(new AudioStreamEnd(unknown));
		GSMCodec codec = new GSMCodec(16);
		short[] tone = new short[BLOCK];
		for (int i = 0; i < tone.length; i++) tone[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 11025.0));
		// Three GSM-encoded blocks of a 440 Hz tone; at least two blocks' worth must be played, so
		// stream 7 kept playing.
		for (char idx = 0; idx < 3; idx++) harness.gateway.sendToAll(new AudioStreamData(playing, idx, codec.encode(tone)));
		assertTrue(AppHarness.waitFor(() -> played().length >= 2 * BLOCK, 10000));
	}

	@Test
	public void streamIsPlayedAtItsOwnSampleRate() {
		AudioStreamBegin begin = new AudioStreamBegin();
		begin.aid.sourceStreamID = 9;
		// An 8000 Hz format, unlike the 11025 Hz rate used elsewhere.
		begin.audioFormat = new PCMAudioFormat((char) 8000, (char) 16, AudioFormatCompression.OPENGSM());
		harness.gateway.sendToAll(begin);
		short[] tone = new short[1600];
		for (int i = 0; i < tone.length; i++) tone[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		GSMCodec codec = new GSMCodec(16);
		for (char idx = 0; idx < 8; idx++) harness.gateway.sendToAll(new AudioStreamData(begin.aid, idx, codec.encode(tone)));
		harness.gateway.sendToAll(new AudioStreamEnd(begin.aid));
		assertTrue(AppHarness.waitFor(() -> played().length >= tone.length, 10000));
		// The first playback rate recorded is the stream's own rate.
		assertEquals(8000, (int) SpeakerShadow.RATES.get(0));
	}

	@Test
	public void aNewLoginMakesTheDefaultContactThePttTarget() throws Exception {
		select(2001);
		// The restarted gateway brings a fresh login; the earlier selection of 2001 must not
		// survive it as the target.
		harness.restartGateway().setLicensed(true);
		assertTrue(AppHarness.waitFor(() -> harness.gateway.getReceived().size() > 0 && TurboViewHelper.getHandle().loggedIn(), 15000));
		// A fixed half-second pause after login before pressing.
		AppHarness.waitFor(() -> false, 500);
		touch(MotionEvent.ACTION_DOWN);
		// Either sound shows the press was handled and a request sent.
		assertTrue(AppHarness.waitFor(() -> played(R.raw.ptt) || played(R.raw.errorhonk), 10000));
		touch(MotionEvent.ACTION_UP);
		AppHarness.advance(600); // the PTT debounce ends any transmission
		// The first request goes to the contact named DEFAULT.
		assertEquals("DEFAULT", harness.received(RequestToSendAudio.class).get(0).user.name);
		assertTrue(AppHarness.waitFor(() -> !TurboViewHelper.getHandle().isRecording(), 5000));
	}

	@Test
	public void releaseDuringTheGoAheadBeepRecordsNothing() {
		select(2001);
		touch(MotionEvent.ACTION_DOWN);
		assertTrue(AppHarness.waitFor(() -> played(R.raw.ptt), 10000));
		touch(MotionEvent.ACTION_UP);
		AppHarness.advance(1500); // the PTT debounce, then the end of the beep
		// A further fixed second for any late recording start to show.
		AppHarness.waitFor(() -> false, 1000);
		assertFalse(TurboViewHelper.getHandle().isRecording());
		// No audio data is sent when release comes before the beep ends.
		assertTrue(harness.received(AudioStreamData.class).isEmpty());
	}

	@Test
	public void pressingWhileTheGatewayIsGoneSaysItCannotConnect() {
		harness.gateway.stop();
		// The helper must have noticed the lost link before the press.
		assertTrue(AppHarness.waitFor(() -> !TurboViewHelper.getHandle().isConnected(), 10000));
		touch(MotionEvent.ACTION_DOWN);
		AppHarness.waitForDialog("Failed to connect.");
		touch(MotionEvent.ACTION_UP);
		// After release with no connection, the button shows its disabled background.
		assertEquals(R.drawable.btnptt_disabled, background(ptt));
	}
}
