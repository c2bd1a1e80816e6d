/*
 * Keeps a per-user list of text strings keyed by a long id and persists it in an app-private file.
 * The constructor loads the file if it exists and otherwise leaves the history empty; logText
 * appends in memory; saveHistory rewrites the whole file. Each user is stored as an "id count"
 * line followed by count URL-encoded text lines.
 */
package cti.turboview.messaging;

import android.content.Context;
import android.util.Log;

import cti.turboview.data.Constants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class TextMessageLogging {
	private HashMap<Long, List<String>> textHistory;
	private static final String TAG = "TextMessageDatabase";
	public TextMessageLogging(String filename, Context ctx) {
		textHistory = new HashMap<Long, List<String>>();
		try {
			FileInputStream fis = ctx.openFileInput(filename);
			// A malformed file makes the Scanner throw out of the constructor; only a missing file
			// is caught.
			loadTextHistory(fis);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not load text history.");
			return;
		}
	}
	
	private void loadTextHistory(FileInputStream is)
	{
		textHistory.clear();
		Scanner s = new Scanner(is);
		while (s.hasNext()) {
			long userID = s.nextLong();
			int count = s.nextInt();
			// Up to 100 texts are kept, e.g. -5 keeps 0 and 500 keeps 100; all count lines are read.
			int numTexts = Math.min(Math.max(count, 0), Constants.MAX_TEXTS); //a safety since this number could potentially be big
			List<String> texts = new ArrayList<String>();
			// Consumes the rest of the id and count line so the loop starts on the first text
			// line.
			s.nextLine();
			for (int i = 0; i < count; i++) {
				String textLine = s.nextLine();
				if (i < numTexts) texts.add(URLDecoder.decode(textLine));
			}
			textHistory.put(userID, texts);
		}
		s.close();
	}
	
	public void logText(long id, String text)
	{
		List<String> txts = textHistory.get(id);
		if (txts == null ) {
			txts = new ArrayList<String>();
			textHistory.put(id, txts);
		}
		// No cap is applied here; MAX_TEXTS takes effect only when a file is loaded.
		txts.add(text);
	}
	
	public void saveHistory( String filename, Context ctx ) throws IOException {
		Set<Long> ids = textHistory.keySet();
		Iterator<Long> it = ids.iterator();
		StringBuffer buf = new StringBuffer();
		while (it.hasNext()) {
			long id = it.next();
			List<String> texts = textHistory.get(id);
			buf.append(id);
			buf.append(" ");
			buf.append(texts.size());
			buf.append("\n");
			// Each text is encoded onto one line, because loading reads exactly one line per text.
			for (String text : texts) {
				buf.append(URLEncoder.encode(text));
				buf.append("\n");
			}
		}
		// MODE_PRIVATE replaces any existing file, so the saved file holds only the current map.
		FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
		fos.write(buf.toString().getBytes());
		fos.close();
	}
}
