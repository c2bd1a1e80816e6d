/*
 * Checks two things. First, a TextMessageLogging saved and loaded back must match a log built
 * directly with only the texts that loading keeps. Second, contacts made with no user or from a
 * User must render through TextMessageContactListAdapter. Logs are compared by the bytes
 * saveHistory writes, not field by field.
 */
package cti.turboview.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telrerel.cti.R;

import cti.turboview.gui.TextMessageContact;
import cti.turboview.gui.TextMessageContactListAdapter;
import cti.turboview.protocol.data.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text history file and the messaging list's rows. */
@RunWith(RobolectricTestRunner.class)
public class TextHistoryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Saves the log under name in the app's files directory and returns that file's bytes, so two
	 * logs can be compared by their stored form.
	 */
	private byte[] saved(TextMessageLogging log, String name) throws Exception {
		log.saveHistory(name, context);
		return Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
	}

	@Test
	public void historyWithLongListsAndLineBreaksLoadsBack() throws Exception {
		// No file named "none.log" is written here, so both logs start without saved history.
		TextMessageLogging log = new TextMessageLogging("none.log", context);
		TextMessageLogging expected = new TextMessageLogging("none.log", context);
		for (int i = 0; i < 120; i++) {
			log.logText(7L, "text " + i);
			// Of user 7's 120 texts, the expected log gets only texts 0 to 99; texts 100 to 119
			// are left out.
			if (i < 100) expected.logText(7L, "text " + i);
		}
		log.logText(8L, "two\nlines");
		expected.logText(8L, "two\nlines");
		saved(log, "texts.log");
		// Loading keeps the first 100 texts of a user and every text whole.
		TextMessageLogging loaded = new TextMessageLogging("texts.log", context);
		// Both sides are saved once more under new names, so both byte arrays come from the same
		// saveHistory code.
		assertArrayEquals(saved(expected, "expected.log"), saved(loaded, "again.log"));
	}

	@Test
	public void contactsWithoutAUserOrMadeFromAListShowInTheList() {
		TextMessageContact blank = new TextMessageContact();
		// A contact made without a user still shows a name and returns a non-null user.
		assertEquals("Unknown", blank.toString());
		assertFalse(blank.getUser().isGroup);

		User user = new User();
		user.id = 2001;
		user.name = "Truck 1";
		List<TextMessageContact> list = new ArrayList<TextMessageContact>();
		list.add(new TextMessageContact(user));
		TextMessageContactListAdapter adapter = new TextMessageContactListAdapter(context, R.drawable.generic_list_item, R.id.defaultListItemName, list);
		// Position 0, with no view to reuse and no parent, so the adapter must build a fresh row.
		View row = adapter.getView(0, null, null);
		assertNotNull(((ImageView) row.findViewById(R.id.imgTextContactStatus)).getDrawable());
	}
}
