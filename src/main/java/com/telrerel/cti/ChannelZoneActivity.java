/*
 * Shows the radio's zones and channels as one list and sends a channel change when the user picks
 * one. onCreate registers two packet listeners with the shared TurboViewHelper and builds the
 * adapter from RadioConstants. Listener callbacks do no UI work themselves; they post Runnables to
 * the list view, which rebuild the list or move the selection and then notify the adapter. The
 * listeners are removed in finish() and onDestroy(), and the activity closes at once when no
 * helper handle exists.
 */
package com.telrerel.cti;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cti.turboview.data.INameable;
import cti.turboview.data.RadioConstants;
import cti.turboview.gui.ChannelZoneListItem;
import cti.turboview.gui.HeaderItem;
import cti.turboview.gui.HeaderListAdapter;
import cti.turboview.packet.ChannelZoneNameUpdateMsg;
import cti.turboview.packet.ChannelZoneStateMsg;
import cti.turboview.protocol.data.Channel;
import cti.turboview.protocol.data.Zone;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;

import java.util.ArrayList;
import java.util.List;

public class ChannelZoneActivity extends ListActivity {
	
	private HeaderListAdapter adapter;
	private AllChannelZoneNamesListener channelListener;
	private CurrentChannelZoneListener channelChangeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channelzoneactivity);
		
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null) {
			// Only created when a helper exists, so a null channelListener later means nothing was
			// ever registered.
			channelListener = new AllChannelZoneNamesListener();
			channelChangeListener = new CurrentChannelZoneListener();
			helper.addListener(ChannelZoneNameUpdateMsg.class, channelListener);
			helper.addListener(ChannelZoneStateMsg.class, channelChangeListener);
			
			adapter = new HeaderListAdapter(this, R.drawable.generic_list_item, R.id.defaultListItemName, new ArrayList<INameable>());
			// The current channel and zone are marked as selected before the first fill.
			adapter.setSelectedChannelZone(RadioConstants.getChannelName(),
					                       RadioConstants.getZoneName());
			updateList();
			setListAdapter(adapter);
			
			getListView().setOnItemClickListener(new ItemClickListener());
		} else {
			finish();
		}
	}
	
	public void finish() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		// Checking channelListener skips removal when onCreate finished early because the helper
		// was null.
		if (helper != null && channelListener != null) {
			helper.removeListener(ChannelZoneNameUpdateMsg.class, channelListener);
			helper.removeListener(ChannelZoneStateMsg.class, channelChangeListener);
		}
		super.finish();
	}
	
	/** Also destroyed without finish(), as on a configuration change: the listeners go then too. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null && channelListener != null) {
			helper.removeListener(ChannelZoneNameUpdateMsg.class, channelListener);
			helper.removeListener(ChannelZoneStateMsg.class, channelChangeListener);
		}
	}

	
	/**
	 * Rebuilds the adapter's own list in place: each visible zone becomes a header, followed by
	 * its visible channels. A hidden zone hides all its channels, even visible ones. Callers must
	 * notify the adapter afterwards.
	 */
	private void updateList() {
		Zone[] zones = RadioConstants.getZones();
		List<INameable> list = adapter.getList();
		list.clear();
		for (Zone z : zones) {
			if (z.visible) {
				list.add(new HeaderItem(z.name));
				for (Channel c : z.channels) {
					if (c.visible) {
						list.add(new ChannelZoneListItem(c, z));
					}
				}
			}
		}
	}

	
	private final class AllChannelZoneNamesListener implements PacketListener {
		@Override
		public void receivedPacket(PacketEvent packet) {
			if (!packet.isConsumed()) {
				// Posting defers the rebuild to the view's UI thread, so the adapter list is only
				// changed there.
				getListView().post(new UpdateList());
			}
		}
	}
	
	
	private final class UpdateList implements Runnable {
		public void run() {
			updateList();
			adapter.notifyDataSetChanged();
		}
	}
	
	private final class CurrentChannelZoneListener implements PacketListener {
		@Override
		public void receivedPacket(PacketEvent packet) {
			if (!packet.isConsumed()) {
				// The names are read when the packet arrives and carried into the Runnable, not
				// read again when it runs.
				getListView().post(new UpdateSelectedChannelZone(
						               RadioConstants.getChannelName(),
						               RadioConstants.getZoneName()));
			}
		}
	}
	private final class UpdateSelectedChannelZone implements Runnable {
		
		String channel, zone;
		public UpdateSelectedChannelZone(String channel, String zone) {
			this.channel = channel;
			this.zone = zone;
		}
		public void run() {
			adapter.setSelectedChannelZone(channel, zone);
			adapter.notifyDataSetChanged();
		}
	}
	
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions match the list built by updateList, which holds only HeaderItem and
			// ChannelZoneListItem entries, so anything that is not a header can be cast.
			INameable itm = adapter.getList().get(position);
			if (!(itm instanceof HeaderItem)) {
				ChannelZoneListItem itmChannel = (ChannelZoneListItem) itm;
				
				sendChangeChannelMsg(itmChannel.getChannel(), itmChannel.getZone());
				
				// The activity closes right after the change request is sent.
				finish();
			}
		}
		
		private void sendChangeChannelMsg(Channel channel, Zone zone) {
			TurboViewHelper helper = TurboViewHelper.getHandle();
			if (helper != null) {
				// Only the numeric channel and zone ids are sent, not the names.
				helper.sendChangeChannelMsg(channel.id, zone.id);
			} else {
				finish();
			}
		}
	}
}
