/*
 * Shows text-message contacts in rows of one layout, and getView and getDropDownView both build
 * them through createView. Each row gets a status icon, the contact's toString on the top line and
 * its description underneath. The list passed to the four-argument constructor is both stored in
 * the field and handed to ArrayAdapter.
 */
package cti.turboview.gui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerel.cti.R;

import cti.turboview.util.ImageCache;

import java.util.ArrayList;
import java.util.List;

/** This class stores text message contacts for display in a list.
 * 
 *
 */
public class TextMessageContactListAdapter extends ArrayAdapter<TextMessageContact> {

	/* list item data for adapter */
	protected List<TextMessageContact> list;
	
	/**
	 * Used to fetch the status icons from ImageCache for each row.
	 */
	private Resources res;
	
	/** Instantiates an empty TextMessageContactListAdapter object */
	public TextMessageContactListAdapter(Context context, int resource, int textViewResourceId) {
		// The delegated call has already set list to the same object and res.
		this(context, resource, textViewResourceId, new ArrayList<TextMessageContact>());
		list = getList();
		res = context.getResources();
	}

	public TextMessageContactListAdapter(Context context, int resource,
			int textViewResourceId, List<TextMessageContact> list) {
		super(context, resource, textViewResourceId, list);
		this.list = list;
		res = context.getResources();
	}

	public List<TextMessageContact> getList() {
		return list;
	}

	protected View createView(int position, View convertView) {
		View v = convertView;
		ImageView userStatus;
		TextView mainText,informalText;
		
		// A view is recycled only if its id equals the row layout id; otherwise the row layout is
		// inflated again.
		if (v == null || v.getId() != R.layout.textmsgcontact_row) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.textmsgcontact_row, null);
		}
		
		// For a position past the end of the list, the view is returned without its fields being
		// filled in.
		if (position < getList().size()) {
			TextMessageContact contact = getList().get(position);
			userStatus = (ImageView)v.findViewById(R.id.imgTextContactStatus);
			
			if (userStatus != null) {
				// A group contact always gets the group icon, whatever its status. Otherwise a
				// status id of 0 picks the available icon, and any other id picks unavailable.
				if (contact.getUser().isGroup) {
					userStatus.setImageBitmap(ImageCache.getImage(res,R.drawable.radio_group));
				}else if(contact.getStatus().id == 0) { //available
					userStatus.setImageBitmap(ImageCache.getImage(res,R.drawable.radio_user_available));
				}
				else {
					userStatus.setImageBitmap(ImageCache.getImage(res,R.drawable.radio_user_unavailable));
				}
			}
			
			mainText = (TextView)v.findViewById(R.id.txtTextContactTop);

			if (mainText != null) {		
				// The top line uses toString rather than getName or getTitle.
				mainText.setText(contact.toString());
			}
			informalText = (TextView)v.findViewById(R.id.txtTextContactBottom);
			if(informalText != null) {
				informalText.setText(contact.getDescription());
			}			
		}
		return v;
	}
	
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// Drop-down rows are built the same way as ordinary rows.
		return createView(position, convertView);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView);
	}
	
}
