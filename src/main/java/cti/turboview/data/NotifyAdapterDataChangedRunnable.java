/*
 * Wraps an ArrayAdapter's notifyDataSetChanged call as a Runnable, so each run signals that the
 * adapter's data changed.
 */
package cti.turboview.data;

import android.widget.ArrayAdapter;

public class NotifyAdapterDataChangedRunnable implements Runnable {
	
	private ArrayAdapter<?> adapter;

	public NotifyAdapterDataChangedRunnable(ArrayAdapter<?> adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void run() {
		adapter.notifyDataSetChanged();
	}
}
