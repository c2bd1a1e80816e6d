/*
 * Runs the app against AppHarness with the credentials seeded, waits for it to settle, prints a
 * text summary of the main screen and saves a picture of it. It allows up to 15 s for a login and
 * a non-empty top line and then 1 s more, but it goes on and prints whatever state it reached even
 * if the wait runs out. The contact spinner and tab host are read row by row and tag by tag.
 * NATIVE graphics mode makes the final draw produce real pixels for the PNG.
 */
package com.telrerel.cti;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import cti.turboview.gui.LEDIndicator;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as its users run it here (README): the stand-in gateway, then DispatchActivity
 * under Robolectric with the settings seeded. It waits for the login, prints what the main screen
 * shows and saves a screenshot to target/dispatch.png. It plays the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDispatch {

	@Test
	public void run() throws Exception {
		AppHarness harness = new AppHarness();
		harness.seedSettings("dispatch", "secret");
		DispatchActivity activity = harness.start();
		TextView top = activity.findViewById(R.id.lblTopLine);
		TurboViewHelper helper = TurboViewHelper.getHandle();
		// The result of the wait is ignored, so a failed login still prints a summary and shows
		// "Logged in: false".
		AppHarness.waitFor(() -> helper.loggedIn() && top.getText().length() > 0, 15000);
		// A fixed extra second lets updates that follow the login reach the screen before it is
		// read.
		AppHarness.waitFor(() -> false, 1000);

		System.out.println("Title:        " + activity.getTitle());
		System.out.println("Logged in:    " + helper.loggedIn());
		System.out.println("Top line:     " + top.getText());
		System.out.println("Bottom line:  " + ((TextView) activity.findViewById(R.id.lblBottomLine)).getText());
		System.out.println("LEDs:         green " + led(activity, R.id.lblGreenLEDIndicator) + ", yellow "
				+ led(activity, R.id.lblYellowLEDIndicator) + ", red " + led(activity, R.id.lblRedLEDIndicator));
		System.out.println("PTT enabled:  " + ((Button) activity.findViewById(R.id.btnRecord)).isEnabled());
		Spinner spinner = activity.findViewById(R.id.spnContacts);
		StringBuilder contacts = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			View row = spinner.getAdapter().getView(i, null, spinner);
			TextView label = row.findViewById(R.id.bottomtext);
			Button sort = row.findViewById(R.id.btnSort);
			// A row shows its bottomtext label if it has one; otherwise it is taken to be the sort
			// row and printed as "[sort <button text>]".
			contacts.append(i == 0 ? "" : " | ").append(label != null ? label.getText() : "[sort " + sort.getText() + "]");
		}
		System.out.println("Contacts:     " + contacts);
		TabHost tabHost = activity.findViewById(R.id.mainTabHost);
		StringBuilder tabs = new StringBuilder();
		for (String tag : new String[] { "users", "texting", "map", "trbovui_settings", "radio_settings" }) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
			// Tags missing from the tab host are left out of the list rather than printed as
			// empty.
			if (spec != null) tabs.append(tabs.length() == 0 ? "" : " | ").append(shadowOf(spec).getIndicatorLabel());
		}
		System.out.println("Tabs:         " + tabs);

		View root = activity.getWindow().getDecorView();
		// The window is measured and laid out by hand at exactly 480 by 800, so the drawing has
		// that size whatever display is emulated.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory has to exist
		// already for the file to open.
		File file = new File("target/dispatch.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot:   " + file.getAbsolutePath());
		harness.stop();
	}

	private static String led(DispatchActivity activity, int id) {
		// An LED counts as on only when VISIBLE; both INVISIBLE and GONE print as off.
		return ((LEDIndicator) activity.findViewById(id)).getVisibility() == View.VISIBLE ? "on" : "off";
	}
}
