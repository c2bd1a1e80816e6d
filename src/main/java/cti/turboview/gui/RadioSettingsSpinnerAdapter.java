package cti.turboview.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter for radio settings items.
 */
public class RadioSettingsSpinnerAdapter extends ArrayAdapter<Object> {
	
	/** list of items that can be selected */
	private List<Object> objects = new ArrayList<Object>();
	
	/**
	 * @param context
	 * @param resource 
	 * @param textViewResourceId 
	 */
	public RadioSettingsSpinnerAdapter(Context context, int resource, int textViewResourceId) {
		// The superclass receives textViewResourceId as both its layout and its text view id.
		super(context, textViewResourceId, textViewResourceId);
	}
	
	/**
	 * @param position The position of the item to display.
	 * @param clone The existing view that we can reuse, unless null.
	 * @return Always null.
	 */
	private View createView(int position, View clone) {
		return null;
	}
	
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// Drop-down and closed views share createView, so both render the same way.
		return createView(position, convertView);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView);
	}
	
}
