/*
 * Shows a list whose adapter and selection listener come from the two static fields, which a
 * caller must fill before the activity starts; onCreate throws IllegalStateException when either
 * is null. A tap goes to that same selection listener, and then the adapter is told its data
 * changed so the rows redraw with whatever the listener altered.
 */
package com.telrerel.cti;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import cti.turboview.messaging.Contact;

public class UserListActivity extends ListActivity {
	
	public static ArrayAdapter<Contact> ADAPTER = null;
	public static AdapterView.OnItemSelectedListener itemSelectedListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(ADAPTER == null)
			throw new IllegalStateException("Array adapter must be set in UserListActivity before instantiating.");
		
		if(itemSelectedListener == null)
			throw new IllegalStateException("OnItemSelectListener must be set in UserListActivity before instantiating.");
		
		getListView().setOnItemSelectedListener(itemSelectedListener);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				itemSelectedListener.onItemSelected(parent, view, pos, id);
				ADAPTER.notifyDataSetChanged();
			}
		});
		
		// The transparent cache hint keeps the list from painting an opaque colour behind the rows
		// while it scrolls.
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		getListView().setAdapter(ADAPTER);
	}
}
