/*
 * Renders a mixed list of header and channel entries, choosing a layout for each by its type and
 * styling it against the selected channel and zone. setSelectedChannelZone stores two strings that
 * createView compares with each entry. A header whose name equals the zone turns bold. A channel
 * entry whose zone name matches gets the highlight background, and one whose name matches the
 * channel turns white and bold italic. The analog and digital bitmaps are loaded once in the
 * constructor and shared by every channel row's type icon.
 */
package cti.turboview.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerel.cti.R;

import cti.turboview.data.INameable;
import cti.turboview.protocol.data.CHANNEL_TYPE;
import cti.turboview.util.ImageCache;

import java.util.List;

/**
 * List will be broken into HEADER and CHANNEL entries.<br>
 * To use, provide of list of HeaderItem and ChannelZoneListItem objects.
 * @see cti.turboview.data.INameable
 */
public class HeaderListAdapter extends DefaultListItemAdapter {
	public static final String TAG = "HeaderListAdapter";

	/**
	 * Opaque ARGB colour painted behind channel rows that belong to the selected zone.
	 */
	private static final int HIGHLIGHT = 0xFF282828;

	/**
	 * Set only through setSelectedChannelZone and compared with equals against entry names in
	 * createView.
	 */
	String channel="", zone="";
	private Bitmap imgAnalog;
	private Bitmap imgDigital;
	

	/**
	 * Constructor
	 */
	public HeaderListAdapter(Context context, int resource,
			int textViewResourceId, List<INameable> list) {
		super(context, resource, textViewResourceId, list);
		
		Resources res = context.getResources();
		// Both icons come from ImageCache at construction, so createView only assigns bitmaps and
		// never loads them.
		imgAnalog = ImageCache.getImage(res, R.drawable.analog);
		imgDigital = ImageCache.getImage(res, R.drawable.digital);
	}
	
	/**
	 * @param channel The currently selected channel.
	 * @param zone The currently selected zone.
	 */
	public void setSelectedChannelZone(String channel, String zone) {
		this.zone = zone;
		this.channel = channel;
	}
	
	@Override
	protected View createView(int position, View convertView) {
		INameable itm = list.get(position);
		View v = convertView;
		
		int viewResID; //resource identifier for layout
		TextView lbl = null;
		ChannelZoneListItem ch = null;
		ImageView imgView = null;
		boolean glow = false;
		boolean bold = false;
		boolean isChannelItem = true;
		boolean brightBack = false;
		
		// Any entry that is neither a HeaderItem nor a ChannelZoneListItem reaches the else branch
		// and throws IllegalArgumentException.
		if(itm instanceof HeaderItem) { //HEADER
			viewResID = R.drawable.headeritem;
			isChannelItem=false;
			if(itm.getName().equals(zone))
				bold = true;
		}
		else if(itm instanceof ChannelZoneListItem){ //ZONE / CHANNEL CHANNEL ITEM
			viewResID = R.drawable.channelitem;
			ch = (ChannelZoneListItem)itm;
			if(ch.getZone().name.equals(zone))
				brightBack = true;
			if(itm.getName().equals(channel))
				glow = true;
		}
		else
			throw new IllegalArgumentException("Unrecognized list item in HeaderListAdapter.");
		
		// A recycled view is reused only when its id equals the layout resource wanted for this
		// entry; otherwise a fresh one is inflated.
		if (v == null || v.getId() != viewResID) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(viewResID, null);
			if(viewResID == R.drawable.channelitem) {
				lbl = (TextView)v.findViewById(R.id.menuitemtext);
				imgView = (ImageView)v.findViewById(R.id.imgChannelItemType);
			} else {
				// Header layouts inflate to a bare TextView, so the root itself is the label.
				lbl = (TextView)v;
			}
		}

		//alter text layout
		if(bold)
			lbl.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
		else
			lbl.setTypeface(Typeface.DEFAULT);
		
		//alter color of current channel text
		if(glow) {
			// Runs after the bold step, so the selected channel stays bold italic whatever that
			// step chose.
			lbl.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
			lbl.setTextColor(Color.WHITE);
		}
		else if(isChannelItem) {
			lbl.setTypeface(Typeface.DEFAULT);
			lbl.setTextColor(Color.GRAY);
			// The icon follows the channel type id: analog, digital, or no image for any other
			// type.
			if(ch.getChannel().channelType.id == CHANNEL_TYPE.ANALOG().id) {
				imgView.setImageBitmap(imgAnalog);
			}
			else if(ch.getChannel().channelType.id == CHANNEL_TYPE.DIGITAL().id){
				imgView.setImageBitmap(imgDigital);
			}
			else {
				imgView.setImageBitmap(null);
			}
		}
		
		// Only channel rows are reset to transparent, so headers keep the background their layout
		// gives them.
		if(brightBack)
			lbl.setBackgroundColor(HIGHLIGHT);
		else if(isChannelItem)
			lbl.setBackgroundColor(Color.TRANSPARENT);
		
		lbl.setText(itm.getName());
		
		
		return v;
	}
}
