/*
 * Shows a six-row settings list for the radio (TX power, permanent monitor, scan, zone and
 * channel, reboot, info) and keeps it in step with packets from the TurboViewHelper connection.
 * onCreate builds the rows from the static state in RadioSettings and RadioConstants, then
 * registers one PacketListener per packet class. Each listener updates its row or a RadioConstants
 * field and posts RefreshList so the adapter redraws. Taps go through ItemClickListener: the
 * toggle rows ask for confirmation with OKMessage and then send the opposite of the row's shown
 * state, while the zone and info rows open other activities. Listeners are removed in finish() and
 * again in onDestroy().
 */
package com.telrerel.cti;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cti.turboview.data.INameable;
import cti.turboview.data.RadioConstants;
import cti.turboview.data.RadioConstants.RadioSettings;
import cti.turboview.data.RadioConstants.RadioSettings.State;
import cti.turboview.gui.DefaultListItem;
import cti.turboview.gui.DefaultListItemAdapter;
import cti.turboview.packet.ChannelZoneNameUpdateMsg;
import cti.turboview.packet.ChannelZoneStateMsg;
import cti.turboview.packet.GatewayNameMsg;
import cti.turboview.packet.GatewayRadioIDMsg;
import cti.turboview.packet.MonitorStateMsg;
import cti.turboview.packet.PowerStateMsg;
import cti.turboview.packet.RadioFirmwareVersMsg;
import cti.turboview.packet.ScanStateMsg;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;
import cti.turboview.util.ImageCache;

import java.util.List;

public class RadioSettingsActivity extends ListActivity
{
	/**
	 * Holds the six rows in the order onCreate adds them; a click position indexes straight into
	 * its list.
	 */
	private DefaultListItemAdapter adapter;
	/**
	 * The listener fields are kept so finish() and onDestroy() can remove the same instances that
	 * onCreate registered.
	 */
	private AllChannelZoneNamesListener zoneNamesListener;
	private CurrentChannelZoneListener currentZoneListener;
	private RadioFirmwareListener firmwareListener;
	private GatewayRadioIDListener radioIDListener;
	private GatewayNameListener gatewayNameListener;
	private MonitorStateListener monitorListener;
	private ScanStateListener scanListener;
	private TXPowerStateListener txPowerListener;
	
	/**
	 * Loaded once through ImageCache in onCreate; the three LED images mark the On, Off and
	 * unknown states in setState.
	 */
	private Bitmap imgGreenLED;
	private Bitmap imgRedLED;
	private Bitmap imgYellowLED;
	private Bitmap imgHighTXPower;
	private Bitmap imgLowTXPower;
	private Bitmap imgZone;
	private Bitmap imgReboot;
	private Bitmap imgInfo;
	private Bitmap imgQuestion;
	
	/**
	 * ItemClickListener tells rows apart by reference, so each field must be the very object
	 * placed in the adapter's list.
	 */
	private DefaultListItem itmTXPower;
	private DefaultListItem itmMonitor;
	private DefaultListItem itmScan;
	private DefaultListItem itmZone;
	private DefaultListItem itmRebootRadio;
	private DefaultListItem itmInfo;
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		this.adapter = new DefaultListItemAdapter(this,R.drawable.generic_list_item,R.id.defaultListItemName);
		this.setListAdapter(adapter);
		final ListView lv = this.getListView();
		lv.setOnItemClickListener(new ItemClickListener());
		// A null handle means there is no connection helper, so the activity closes without
		// building rows; finish() checks for the null itself.
		final TurboViewHelper helper = TurboViewHelper.getHandle();
		this.firmwareListener = new RadioFirmwareListener();
		this.radioIDListener = new GatewayRadioIDListener();
		this.gatewayNameListener = new GatewayNameListener();
		this.monitorListener = new MonitorStateListener();
		this.scanListener = new ScanStateListener();
		this.zoneNamesListener = new AllChannelZoneNamesListener();
		this.currentZoneListener = new CurrentChannelZoneListener();
		// The listeners are created before the null check, so their fields are set whichever
		// branch runs.
		this.txPowerListener = new TXPowerStateListener();
		
		if(helper == null)
			this.finish();
		else
		{
			final Resources res = this.getResources();
			this.imgLowTXPower = ImageCache.getImage(res,R.drawable.lowpower);
			this.imgHighTXPower = ImageCache.getImage(res,R.drawable.highpower);
			this.imgGreenLED = ImageCache.getImage(res,R.drawable.greenled);
			this.imgRedLED = ImageCache.getImage(res,R.drawable.redled);
			this.imgYellowLED = ImageCache.getImage(res,R.drawable.yellowled);
			this.imgQuestion = ImageCache.getImage(res,R.drawable.question);
			this.imgZone = ImageCache.getImage(res,R.drawable.zone64);
			this.imgReboot = ImageCache.getImage(res,R.drawable.reboot64);
			this.imgInfo = ImageCache.getImage(res,R.drawable.info);
			
			// Starts as a question mark with "Please wait..."; only a known ON or OFF txLevel
			// replaces it, and ON means high power.
			this.itmTXPower = this.createListItem("TX Power","Please wait...",this.imgQuestion);
			if(RadioSettings.txLevel == State.ON)
			{
				this.itmTXPower.setBitmap(this.imgHighTXPower);
				this.itmTXPower.setDescription("High");
			}
			else if(RadioSettings.txLevel == State.OFF)
			{
				this.itmTXPower.setBitmap(this.imgLowTXPower);
				this.itmTXPower.setDescription("Low");
			}
			
			// The State overload lets setState pick the LED and text, so "Please wait..." stays
			// only if the state is neither ON nor OFF.
			this.itmMonitor = this.createListItem("Permanent Monitor","Please wait...",RadioSettings.permanentMonitoring);
			this.itmScan = this.createListItem("Scan","Please wait...",RadioSettings.scanning);
			// The "Channel : ?" text never shows, because the zone block below always overwrites
			// both name and description.
			this.itmZone = this.createListItem("Zone","Channel : ?",this.imgZone);
			String zoneName = "Zone : " + RadioConstants.getZoneName();
			String channelName;
			// Both names must be non-empty to be shown. For example, zone "North" with an empty
			// channel name still gives "Please wait..." and a blank description. Zone "North" with
			// channel "Ch1" gives "Zone : North" over "Channel : Ch1".
			if(RadioConstants.getZoneName().equals(""))
			{
				zoneName = "Please wait...";
				channelName = "";
			}
			else
			{
				channelName = "Channel : " + RadioConstants.getChannelName();
				if(RadioConstants.getChannelName().equals(""))
				{
					zoneName = "Please wait...";
					channelName = "";
				}
			}
			this.itmZone.setName(zoneName);
			this.itmZone.setDescription(channelName);
			
			
			this.itmRebootRadio = this.createListItem("Reboot Radio"," ",this.imgReboot);
			
			this.itmInfo = this.createListItem("TurboVUi Info"," ",this.imgInfo);
			
			// This order sets the list positions: 0 TX power, 1 monitor, 2 scan, 3 zone, 4 reboot,
			// 5 info.
			final List<INameable> list = this.adapter.getList();
			list.add(this.itmTXPower);
			list.add(this.itmMonitor);
			list.add(this.itmScan);
			list.add(this.itmZone);
			list.add(this.itmRebootRadio);
			list.add(this.itmInfo);
			
			// Registered only after the rows and adapter exist, since every listener writes to a
			// row or refreshes the adapter.
			helper.addListener(RadioFirmwareVersMsg.class,this.firmwareListener);
			helper.addListener(GatewayRadioIDMsg.class,this.radioIDListener);
			helper.addListener(GatewayNameMsg.class,this.gatewayNameListener);
			helper.addListener(MonitorStateMsg.class,this.monitorListener);
			helper.addListener(ScanStateMsg.class,this.scanListener);
			helper.addListener(ChannelZoneNameUpdateMsg.class,this.zoneNamesListener);
			helper.addListener(ChannelZoneStateMsg.class,this.currentZoneListener);
			helper.addListener(PowerStateMsg.class,this.txPowerListener);
		}
	}
	
	private final DefaultListItem createListItem(final String name,final String descript,final Bitmap image)
	{
		return new DefaultListItem(name,descript,image);
	}
	
	/**
	 * The item starts with no bitmap; setState supplies the LED image and the On, Off or waiting
	 * text.
	 */
	private final DefaultListItem createListItem(final String name, final String descript,
		final State state)
	{
		final DefaultListItem item = new DefaultListItem(name,descript,null);
		this.setState(item,state);
		return item;
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		final boolean used;
		// Back goes through finish() so the packet listeners are unregistered before the activity
		// closes.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
			used = true;
		}
		else
			used = super.onKeyDown(keyCode,event);
		return used;
	}
	
	private void showZones()
	{
		// Opens the channel and zone screen with request code 1.
		final Intent intent = new Intent(this,ChannelZoneActivity.class);
		this.startActivityForResult(intent,1);
	}

	/**
	 * Sends four rows, "row0" to "row3", each with a matching "rowN size" float of 20, to
	 * TextPreviewBlowup with request code 0. The values are read from RadioConstants at tap time,
	 * so they show whatever the listeners last stored.
	 */
	private void showRadioInfo()
	{
		final Intent intent = new Intent(this,TextPreviewBlowup.class);
		final Bundle b = new Bundle();
		final String appName = this.getResources().getString(R.string.app_name);
		b.putString("title","About " + appName);
		b.putString("row0","Gateway Name : " + RadioConstants.GATEWAY_NAME);
		b.putFloat("row0 size",20);
		b.putString("row1","Gateway Version : " + RadioConstants.GATEWAY_VERSION);
		b.putFloat("row1 size",20);
		b.putString("row2","Radio ID : " + RadioConstants.RADIO_ID);
		b.putFloat("row2 size",20);
		b.putString("row3","Radio Version : " + RadioConstants.VERSION);
		b.putFloat("row3 size",20);
		b.putBoolean("show_website_link",false);
		intent.putExtras(b);
		this.startActivityForResult(intent,0);
	}

	private void sendRebootRadio()
	{	
		// Nothing is sent unless the user presses Yes; the helper handle is fetched when the
		// button is pressed, not when the dialog opens.
		final String msg = "Are you sure you want to reboot the radio?";		
		this.OKMessage(msg,new Runnable(){public void run(){
			final TurboViewHelper helper = TurboViewHelper.getHandle();
			helper.sendRebootRadio();
		}});
	}
	
	private void toggleScanState()
	{
		// The current state is captured when the dialog opens and its opposite is sent on Yes. For
		// example, a row showing On asks "Turn scanning off?" and sends false. The row itself
		// changes only when a ScanStateMsg arrives.
		final boolean state = this.itmScan.getState();
		final String msg = "Turn scanning " + (state ? "off" : "on") + "?";
		this.OKMessage(msg,new Runnable(){public void run(){
			final TurboViewHelper helper = TurboViewHelper.getHandle();
			helper.sendScanState(!state);
		}});
	}
	
	private void toggleMonitorState()
	{
		// Same pattern as the scan toggle: the shown state is captured and its opposite is sent
		// only on Yes.
		final boolean state = this.itmMonitor.getState();
		final String msg = "Turn Permanent Monitoring " + (state ? "off" : "on") + "?";
		this.OKMessage(msg,new Runnable(){public void run(){
			final TurboViewHelper helper = TurboViewHelper.getHandle();
			helper.sendMonitorState(!state);
		}});
	}
	
	private void toggleTXPower()
	{
		// The state is read from the description text, so only "High" counts as high. "Low" and
		// "Please wait..." both ask for high power and send true.
		final boolean state = this.itmTXPower.getDescription().equals("High");
		final String msg = "Make transmission power " + (state ? "low" : "high") + "?";
		this.OKMessage(msg,new Runnable(){public void run(){
			final TurboViewHelper helper = TurboViewHelper.getHandle();
			helper.sendPowerState(!state);
		}});
	}
	
	public void OKMessage(final String msg,final Runnable run)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		// Both buttons share one GenericDialogListener, which runs the action only for the
		// positive button; pressing No just closes the dialog.
		final GenericDialogListener diaListener = new GenericDialogListener(run);
		builder.setPositiveButton("Yes",diaListener);
		builder.setNegativeButton("No",diaListener);
		builder.show();
	}
	
	@Override
	public void finish()
	{
		// Unregisters every listener before closing so packets stop updating this activity's rows.
		// This is skipped when there is no helper, which is the case when onCreate bailed out.
		final TurboViewHelper helper = TurboViewHelper.getHandle();
		if(helper != null)
		{
			helper.removeListener(RadioFirmwareVersMsg.class,this.firmwareListener);
			helper.removeListener(GatewayRadioIDMsg.class,this.radioIDListener);
			helper.removeListener(GatewayNameMsg.class,this.gatewayNameListener);
			helper.removeListener(MonitorStateMsg.class,this.monitorListener);
			helper.removeListener(ScanStateMsg.class,this.scanListener);
			helper.removeListener(ChannelZoneNameUpdateMsg.class,this.zoneNamesListener);
			helper.removeListener(ChannelZoneStateMsg.class,this.currentZoneListener);
			helper.removeListener(PowerStateMsg.class,this.txPowerListener);
		}
		
		super.finish();
	}
	
	/**
	 * Also destroyed without finish(), as on a configuration change: the listeners go then too.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		final TurboViewHelper helper = TurboViewHelper.getHandle();
		if(helper != null)
		{
			helper.removeListener(RadioFirmwareVersMsg.class,this.firmwareListener);
			helper.removeListener(GatewayRadioIDMsg.class,this.radioIDListener);
			helper.removeListener(GatewayNameMsg.class,this.gatewayNameListener);
			helper.removeListener(MonitorStateMsg.class,this.monitorListener);
			helper.removeListener(ScanStateMsg.class,this.scanListener);
			helper.removeListener(ChannelZoneNameUpdateMsg.class,this.zoneNamesListener);
			helper.removeListener(ChannelZoneStateMsg.class,this.currentZoneListener);
			helper.removeListener(PowerStateMsg.class,this.txPowerListener);
		}
	}
	
	/**
	 * Maps a State to a row's LED and text: ON gives green "On", OFF gives red "Off", and any
	 * other value, including null, gives yellow "Please wait...".
	 */
	private void setState(final DefaultListItem itm,final State state)
	{
		if(state == State.ON)
		{
			itm.setBitmap(this.imgGreenLED);
			itm.setDescription("On");
		}
		else if(state == State.OFF)
		{
			itm.setBitmap(this.imgRedLED);
			itm.setDescription("Off");
		}
		else
		{
			itm.setBitmap(this.imgYellowLED);
			itm.setDescription("Please wait...");
		}
	}
	
	/**
	 * Stores the zone list from the packet in RadioConstants, then relabels the zone row from the
	 * current zone and channel names. Unlike onCreate, empty names are shown as they are rather
	 * than as "Please wait...".
	 */
	private final class AllChannelZoneNamesListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			// An event that another listener has already consumed is ignored here and in every
			// other packet listener.
			if(!event.isConsumed())
			{
				final ChannelZoneNameUpdateMsg msg = (ChannelZoneNameUpdateMsg)event.getPacket();
				RadioConstants.setZones(msg.zones);
				RadioSettingsActivity.this.itmZone.setName("Zone : " + RadioConstants.getZoneName());
				RadioSettingsActivity.this.itmZone.setDescription("Channel : " + RadioConstants.getChannelName());
				// post queues the refresh on the list view's UI thread, where the adapter has to
				// be told that its data changed.
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
	/**
	 * Ignores the packet's contents and rebuilds the zone row from RadioConstants as it stands
	 * when the event arrives.
	 */
	private final class CurrentChannelZoneListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			if(!event.isConsumed())
			{
				RadioSettingsActivity.this.itmZone.setName("Zone : " + RadioConstants.getZoneName());
				RadioSettingsActivity.this.itmZone.setDescription("Channel : " + RadioConstants.getChannelName());
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
	/**
	 * Stores the gateway name in RadioConstants, where showRadioInfo reads it; no row displays it.
	 */
	private final class GatewayNameListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			if(!event.isConsumed())
			{
				final GatewayNameMsg msg = (GatewayNameMsg)event.getPacket();
				RadioConstants.GATEWAY_NAME = msg.name;
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
	/**
	 * Stores the radio ID for the info screen; like the gateway name, no row shows it.
	 */
	private final class GatewayRadioIDListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			if(!event.isConsumed())
			{
				final GatewayRadioIDMsg msg = (GatewayRadioIDMsg)event.getPacket();
				RadioConstants.RADIO_ID = msg.radioID;
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
	/**
	 * Wraps the action for the Yes button; the No button and any other id do nothing.
	 */
	private final class GenericDialogListener implements DialogInterface.OnClickListener
    {
		private final Runnable run;
		
		public GenericDialogListener(final Runnable run)
		{
			this.run = run;
		}
		
		public void onClick(final DialogInterface dialog,final int id)
        {
			if(id == DialogInterface.BUTTON_POSITIVE)
				this.run.run();
        }
    }

	private class ItemClickListener implements AdapterView.OnItemClickListener
	{
		public void onItemClick(final AdapterView<?> parent,final View view,
			final int position,final long id)
		{
			// The tapped position indexes the adapter list, and the row is matched by reference to
			// the item fields; any other item is ignored.
			final DefaultListItem itm = (DefaultListItem)RadioSettingsActivity.this.adapter.getList()
				.get(position);
			if(itm == RadioSettingsActivity.this.itmTXPower)
				RadioSettingsActivity.this.toggleTXPower();
			else if(itm == RadioSettingsActivity.this.itmMonitor)
				RadioSettingsActivity.this.toggleMonitorState();
			else if(itm == RadioSettingsActivity.this.itmScan)
				RadioSettingsActivity.this.toggleScanState();
			else if(itm == RadioSettingsActivity.this.itmRebootRadio)
				RadioSettingsActivity.this.sendRebootRadio();
			else if(itm == RadioSettingsActivity.this.itmZone)
				RadioSettingsActivity.this.showZones();
			else if(itm == RadioSettingsActivity.this.itmInfo)
				RadioSettingsActivity.this.showRadioInfo();
		}
	}
	
	/**
	 * Reads RadioSettings.permanentMonitoring rather than the packet, and lets setState choose the
	 * LED and text.
	 */
	private final class MonitorStateListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			if(!event.isConsumed())
			{
				RadioSettingsActivity.this.setState(RadioSettingsActivity.this.itmMonitor,
					RadioSettings.permanentMonitoring);
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
	/**
	 * Keeps the firmware version as a string in RadioConstants.VERSION for the info screen.
	 */
	private final class RadioFirmwareListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			if(!event.isConsumed())
			{
				final RadioFirmwareVersMsg msg = (RadioFirmwareVersMsg)event.getPacket();
				RadioConstants.VERSION = msg.version.toString();
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
	/**
	 * Every listener posts this Runnable so that notifyDataSetChanged runs on the UI thread.
	 */
	private final class RefreshList implements Runnable
	{
		public void run()
		{
			RadioSettingsActivity.this.adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Like the monitor listener, this reads RadioSettings.scanning rather than the packet.
	 */
	private final class ScanStateListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			if(!event.isConsumed())
			{
				RadioSettingsActivity.this.setState(RadioSettingsActivity.this.itmScan,RadioSettings.scanning);
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
	/**
	 * Uses the same mapping as onCreate, and adds the question mark with "Please wait..." when
	 * txLevel is neither ON nor OFF.
	 */
	private final class TXPowerStateListener implements PacketListener
	{
		public void receivedPacket(final PacketEvent event)
		{
			if(!event.isConsumed())
			{
				if(RadioSettings.txLevel == State.ON)
				{
					RadioSettingsActivity.this.itmTXPower.setBitmap(
						RadioSettingsActivity.this.imgHighTXPower);
					RadioSettingsActivity.this.itmTXPower.setDescription("High");
				}
				else if(RadioSettings.txLevel == State.OFF)
				{
					RadioSettingsActivity.this.itmTXPower.setBitmap(
						RadioSettingsActivity.this.imgLowTXPower);
					RadioSettingsActivity.this.itmTXPower.setDescription("Low");
				}
				else
				{
					RadioSettingsActivity.this.itmTXPower.setBitmap(
						RadioSettingsActivity.this.imgQuestion);
					RadioSettingsActivity.this.itmTXPower.setDescription("Please wait...");
				}
				
				RadioSettingsActivity.this.getListView().post(new RefreshList());
			}
		}
	}
	
}
