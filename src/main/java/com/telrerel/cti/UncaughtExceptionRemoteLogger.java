package com.telrerel.cti;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports an uncaught exception: writes its stack trace to the local path when one is given,
 * posts the trace and the app version to the crash-log address, then hands the exception to the
 * handler that was in place before.
 */
public class UncaughtExceptionRemoteLogger implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CRASHLOG";
	private static final long UPLOAD_WAIT_MS = 10000;

	private final String localPath;
	private final String url;
	private final String version;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public UncaughtExceptionRemoteLogger(String localPath, String url, String version) {
		this.localPath = localPath;
		this.url = url;
		this.version = version;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		final String stacktrace = trace.toString();

		if (localPath != null) {
			try (FileWriter out = new FileWriter(localPath + "/" + version + "-" + System.currentTimeMillis() + ".stacktrace")) {
				out.write(stacktrace);
			} catch (IOException io) {
				Log.e(TAG, "Could not write stack trace: " + io);
			}
		}

		// The upload runs on a thread of its own, as the crashing thread may be the UI thread.
		Thread upload = new Thread(new Runnable() {
			public void run() {
				send(stacktrace);
			}
		});
		upload.start();
		try {
			upload.join(UPLOAD_WAIT_MS);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}

		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, e);
		}
	}

	private void send(String stacktrace) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("version", version));
			params.add(new BasicNameValuePair("stacktrace", stacktrace));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			client.execute(post).getEntity().getContent().close();
		} catch (Exception ex) {
			Log.e(TAG, "Could not send stack trace: " + ex);
		}
	}
}
