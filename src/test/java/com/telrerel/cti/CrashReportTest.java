/*
 * Verifies the crash logger that the app installs at start. An exception thrown on another thread
 * must be posted to the log receiver with the app's version and stack trace, and then be passed to
 * the handler that was installed before. setUp saves the process's default handler and tearDown
 * restores it, so the replacement does not outlive the test.
 */
package com.telrerel.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LogReceiver;

/** After the start, an uncaught exception reaches the crash-log receiver, then the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private AppHarness harness;
	private LogReceiver receiver;
	private Thread.UncaughtExceptionHandler saved;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		// The receiver stands in for the crash-log host on port 80 and records each request's
		// method, path, host and body.
		receiver = new LogReceiver(80);
		saved = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		harness.stop();
		receiver.stop();
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	@Test
	public void stackTraceAndVersionArriveAndPreviousHandlerRuns() throws Exception {
		AtomicReference<Throwable> previous = new AtomicReference<Throwable>();
		// This handler is installed before start, so the app's logger finds it as the previous
		// handler and must pass exceptions on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
		harness.seedSettings("dispatch", "secret");
		harness.start(); // installs the crash logger

		Thread worker = new Thread(() -> { throw new IllegalStateException("radio gone"); });
		worker.start();
		worker.join(15000);

		assertEquals(1, receiver.getRequests().size());
		LogReceiver.Request request = receiver.getRequests().get(0);
		assertEquals("POST", request.method);
		assertEquals("/android/UploadStacktrace.php", request.pathAndQuery);
		assertTrue(request.host.startsWith("crashlogs.example"));
		// The body arrives URL-encoded, so it is decoded before searching for the version and the
		// trace.
		String body = URLDecoder.decode(request.body, "UTF-8");
		assertTrue(body.contains("version=v1.0.1"));
		assertTrue(body.contains("IllegalStateException: radio gone"));
		assertTrue(previous.get() instanceof IllegalStateException);
	}
}
