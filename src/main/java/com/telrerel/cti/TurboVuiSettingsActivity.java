/*
 * Runs the network settings screen, where the user edits the gateway address, username and
 * password, phone volume and vibrate options, and connects. Values start from Constants and the
 * audio service, are saved through TurboVuiSettingsDatabase, and are pushed back to Constants
 * before a connect. A Connect tap registers LoginListener, saves, and asks TurboViewHelper to
 * connect; the login reply then adds the entry to the connection history and shows the outcome.
 * ConnectionListener counts failed connection events to report an unreachable gateway, and a
 * gateway-name packet renames matching history entries. Leaving the screen through finish() sets
 * the activity result, saves once more and unregisters the listeners.
 */
package com.telrerel.cti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cti.turboview.data.AppSettings;
import cti.turboview.data.ConnectionHistoryItem;
import cti.turboview.data.Constants;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.packet.GatewayNameMsg;
import cti.turboview.packet.LoginReplyMsg;
import cti.turboview.packet.enums.LoginReply;
import cti.turboview.protocol.listeners.ConnectionEvent;
import cti.turboview.protocol.listeners.IConnectionListener;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;
import cti.turboview.util.AudioUtil;
import cti.turboview.util.ColorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import protocol.packet.Packet;

public class TurboVuiSettingsActivity extends Activity {
	public static final String TAG = "TurboVuiSettingsActivity";
	private static final int minVolumeColor = Color.RED;
	private static final int maxVolumeColor = Color.GREEN;
	/**
	 * Static, so it is shared by every instance of this screen: only the first instance registers
	 * its listeners with the helper, and the flag is cleared when they are removed.
	 */
	private static boolean addedListeners = false;
	private ConnectionListener listener;
	/**
	 * Set when the user deletes a history entry; updateSettings reads it when no connection field
	 * changed.
	 */
	private boolean databaseAltered;
	private LoginListener loginListener;
	/**
	 * Backing list of the history adapter; it is refilled from the database each time the history
	 * dialog opens.
	 */
	private Vector<ConnectionHistoryItem> historyItems;
	private ArrayAdapter<ConnectionHistoryItem> adapter;
	private ListView historyView;
	private Button btnHistory;
	private EditText txtServerIP, txtUsername, txtPassword;
	private Button btnConnectAndSave;
	private TurboVuiSettingsDatabase ipSettingsDB;
	private Button btnWiFi;
	private SeekBar sldVolumeControl;
	private TextView lblVolumeLevel;
	private AudioManager audioManager;
	private CheckBox chkRememberVolume;
	private CheckBox chkWarnIfVolumeLow;
	private CheckBox chkVibrateOnCall, chkVibrateOnText;
	/**
	 * Cached music-stream level and its maximum, which also serve as the slider's progress and
	 * range.
	 */
	private int volumeCurrent, volumeMax;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		initGUI();
		databaseAltered = false;

		historyItems = new Vector<ConnectionHistoryItem>();

		// The adapter shows the shared historyItems vector, so changing that vector and then
		// calling notifyDataSetChanged updates any open history list.
		adapter = new ArrayAdapter<ConnectionHistoryItem>(this,
				android.R.layout.simple_list_item_1, historyItems) {
			// Reuses a recycled row when one is given and inflates history_row otherwise. The icon
			// is hidden and the row shows the item's toString text.
			private View createView(int position, View convertView, boolean addIcon) {
				View v = convertView;
				
				if (v == null) {
					LayoutInflater vi;
					vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.history_row, null);
				}

				ConnectionHistoryItem item = historyItems.get(position);

				TextView bt = (TextView) v.findViewById(R.id.txtHistoryItem);
				ImageView img = (ImageView) v.findViewById(R.id.imgHistoryIcon);
				img.setVisibility(View.GONE);
				bt.setText(item.toString());
				
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				return createView(position, convertView, false);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createView(position, convertView, true);
			}
		};
		
		btnHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A new ListView and dialog are built on every tap; only the adapter and its
				// vector carry over between taps.
				historyView = new ListView(TurboVuiSettingsActivity.this);
				historyView.setCacheColorHint(Color.TRANSPARENT);
				historyView.setAdapter(adapter);
				final AlertDialog.Builder builder = new AlertDialog.Builder(TurboVuiSettingsActivity.this);
				builder.setTitle("Gateway History");
				builder.setView(historyView);

				final AlertDialog alert = builder.create();


				historyView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						
						// The item comes from the list's adapter, which is the same object stored
						// in historyItems, so the remove calls below can match it.
						final Object selectedItem = ((Adapter) parent.getAdapter()).getItem(position);
						
						Runnable onYes = new Runnable() {
							@Override
							public void run() {
								
								// Delete this connection history item.
								AppSettings settings = ipSettingsDB.readDatabase();
								// toList returns a mutable copy, because the stored array can't
								// have elements removed.
								List<ConnectionHistoryItem> historylist = toList(settings.connectionHistory);
								historylist.remove(selectedItem);
								settings.connectionHistory = toArray(historylist);
								
								try {
									ipSettingsDB.update(settings);
								} catch (SecurityException
										| IllegalArgumentException
										| NoSuchFieldException | IOException
										| IllegalAccessException e) {
									return; // still stored, so it stays listed
								}
								
								// Runs only after the database write succeeds, so the list on
								// screen never drops an entry that is still stored.
								historyItems.remove(selectedItem);
								adapter.notifyDataSetChanged();
								databaseAltered = true;
							}
						};
						
						ShowAlertDialog dialog = new ShowAlertDialog(TurboVuiSettingsActivity.this,"Confirm Delete", "Are you sure you want to delete this entry?", "Yes", onYes, "No", null);
						
						runOnUiThread(dialog);
				        
						return true;
					}
					
				});
				
				historyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ConnectionHistoryItem itm = (ConnectionHistoryItem) ((Adapter) parent.getAdapter()).getItem(position);
						txtUsername.setText(itm.getUsername());
						txtPassword.setText(itm.getPassword());
						txtServerIP.setText(itm.getIP());
						// Picking an entry also sets the client protocol version to the server
						// version stored with that entry, before any connect.
						Constants.CLIENT_MAJOR = itm.serverMajorVersion;
						Constants.CLIENT_MINOR = itm.serverMinorVersion;
						alert.dismiss();
					}
					
				});
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reloads the history from the database so the dialog shows entries that
						// the login listener or the gateway-name listener wrote since the last
						// time it opened.
						AppSettings settings = ipSettingsDB.readDatabase();
						ConnectionHistoryItem[] items = settings.getConnectionHistory();
						
						historyItems.clear();
						
						for(ConnectionHistoryItem item : items)
							historyItems.add(item);
						

						alert.show();
					}
				});
			}

		});

		
		
		// With no helper handle the screen can't connect, so it closes at once.
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null) {
			try {
				ipSettingsDB = new TurboVuiSettingsDatabase(this);
			} catch (Exception e) {
				Log.e(TAG, "Exception creating database: " + e);
			}

			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				// A launching intent with is_first_time set shows the welcome dialog before the
				// stored settings load.
				boolean firstTime = bundle.getBoolean("is_first_time");
				if (firstTime)
					showHelpDialog();
			}

			// Created for every instance, as Connect uses them; registered by the first only.
			listener = new ConnectionListener();
			loginListener = new LoginListener();
			if (!addedListeners) {
				helper.addConnectionListener(listener);
				helper.addListener(GatewayNameMsg.class, gatewayNamePacketListener);
				addedListeners = true;
			}

			AppSettings settings = ipSettingsDB.readDatabase();
			
			chkRememberVolume.setChecked(settings.getRememberVolume());
			chkWarnIfVolumeLow.setChecked(settings.getWarnIfVolumeLow());
			chkVibrateOnCall.setChecked(settings.getVibrateOnRx());
			chkVibrateOnText.setChecked(settings.getVibrateOnText());
		} else {
			finish();
		}

		btnConnectAndSave.requestFocus();
	}
	
	/**
	 * Created with each instance but registered with the helper only by the first one, as the flag
	 * at the top of the class controls.
	 */
	private final PacketListener gatewayNamePacketListener = new PacketListener() {
        @Override
        public void receivedPacket(final PacketEvent packetEvent) {
            final Packet packet = packetEvent.getPacket();
            // Only GatewayNameMsg packets are acted on; any other packet type passes through
            // untouched.
            if (packet instanceof GatewayNameMsg) {
                final GatewayNameMsg nameMsg = (GatewayNameMsg)packet;
                updateConnectionItemForGatewayName(nameMsg.name);
            }
        }
        
        /** Updates the connection history to reflect changes in the gateway's name. */
        private void updateConnectionItemForGatewayName(final String name) {
        	final TurboViewHelper helper = TurboViewHelper.getHandle();
        	final String username = helper.getUsername();
            final String password = helper.getPassword();
            final String ip = helper.getIP();
            
            // Builds an entry from the helper's current login details, named after the gateway.
            // Each stored entry that ConnectionHistoryItem.equals matches is replaced by it, so an
            // entry first saved with an empty name gains the gateway's name.
            final ConnectionHistoryItem newItem = new ConnectionHistoryItem(name, username, password, ip);
            final AppSettings settings = ipSettingsDB.readDatabase();
            
            for (int i=0; i<settings.connectionHistory.length; i++) {
				final ConnectionHistoryItem item = settings.connectionHistory[i];
				if (newItem.equals(item))
				    settings.connectionHistory[i] = newItem;
			}
            
            // A failed write is only printed, so the rename is lost without notice to the user.
            try {
                ipSettingsDB.update(settings);
            }
            catch (final SecurityException e) { e.printStackTrace(); }
            catch (final IllegalArgumentException e) { e.printStackTrace(); }
            catch (final NoSuchFieldException e) { e.printStackTrace(); }
            catch (final IOException e) { e.printStackTrace(); }
            catch (final IllegalAccessException e) { e.printStackTrace(); }
        }
    };
	
	/**
	 * Copies into an ArrayList so that elements can then be removed or added.
	 */
	private <T> List<T> toList(T[] items) {
		List<T> list = new ArrayList<T>();
		for(T t : items)
			list.add(t);
		return list;
	}
	
	private ConnectionHistoryItem[] toArray(List<ConnectionHistoryItem> list) {
		ConnectionHistoryItem[] ary = new ConnectionHistoryItem[list.size()];
		return list.toArray(ary);
	}

	public String getUsername() {
		// Appending an empty string turns the field's Editable into a String; LoginListener uses
		// these getters to build history entries.
		return txtUsername.getText() + "";
	}
	
	public String getPassword() {
		return txtPassword.getText() + "";
	}
	
	public String getIP() {
		return txtServerIP.getText() + "";
	}

	private void showHelpDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button is ever set on this dialog, so any other button id is
				// unexpected and throws.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					break;
				default:
					throw new IllegalArgumentException("Received click for unexpected button in dialog.");
				}
			}
		};

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.exit_dialog, null);
		TextView text = (TextView) layout.findViewById(R.id.lblExitMessage);
		String welcomeMsg = getResources().getString(R.string.msgWelcomeNetwork);
		text.setText(welcomeMsg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Network Setup");
		builder.setView(layout);

		AlertDialog alertDialog = builder.create();
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", listener);
		alertDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "RESUME");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroyed without finish(), as on a configuration change: the listeners go as in finish().
		TurboViewHelper helper = TurboViewHelper.getHandle();
		// After a normal finish() the listeners are already removed, so this cleanup runs only
		// when the activity is destroyed without finishing.
		if (!isFinishing() && helper != null) {
			helper.removeConnectionListener(listener);
			helper.removeListener(LoginReplyMsg.class, loginListener);
			helper.removeListener(GatewayNameMsg.class, gatewayNamePacketListener);
			addedListeners = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initGUI() {
		btnHistory = (Button) findViewById(R.id.btnSettingsHistory);
		txtUsername = (EditText) findViewById(R.id.txtSettingsUsername);
		txtPassword = (EditText) findViewById(R.id.txtSettingsPassword);
		txtServerIP = (EditText) findViewById(R.id.txtSettingsServerIP);
		btnConnectAndSave = (Button) findViewById(R.id.btnSaveIPAndConnect);
		btnConnectAndSave.setOnClickListener(new ConnectClickListener());

		btnWiFi = (Button) findViewById(R.id.btnGOTOWiFiSettings);
		btnWiFi.setOnClickListener(new WiFiSettingsClickListener());
		
		// Fields start from the values Constants holds, not from the database.
		txtUsername.setText(Constants.getUsername());
		txtPassword.setText(Constants.getPassword());
        int port = Constants.getServerPort();
        String serverIP = Constants.getServerIP();
        // The port is shown only when it is not the default of 48222. For example, port 5000 shows
        // as "host:5000", while port 48222 shows "host" alone.
        if (port != 48222) {
            serverIP = serverIP + ":" + port;
        }
        txtServerIP.setText(serverIP);
        
        sldVolumeControl = (SeekBar)findViewById(R.id.sldVolumeControl);
        sldVolumeControl.setOnSeekBarChangeListener(new VolumeControlListener());
        lblVolumeLevel = (TextView)findViewById(R.id.lblSettingsVolumeDisplay);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        
        volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        lblVolumeLevel.setText("" + volumeCurrent);
        // Maps the level into the range 0 to 1 before blending the label colour. For example, 7 of
        // 15 gives about 0.47, a colour between red and green.
        float normalizedVolume = (float)volumeCurrent/volumeMax;
        normalizedVolume = Math.max(0, Math.min(1, normalizedVolume));
        int color = ColorUtil.linearInterpolateRGBColor(normalizedVolume, new int[]{minVolumeColor, maxVolumeColor});
        lblVolumeLevel.setTextColor(color);
        // The slider's range is the stream's own maximum, so slider progress is an actual stream
        // level.
        sldVolumeControl.setMax(volumeMax);
        sldVolumeControl.setProgress(volumeCurrent);
        
        chkRememberVolume = (CheckBox)findViewById(R.id.chkRememberVolume);
        chkWarnIfVolumeLow = (CheckBox)findViewById(R.id.chkWarnVolumeLow);

        chkVibrateOnCall = (CheckBox) findViewById(R.id.chkVibrateOnCall);
        chkVibrateOnText = (CheckBox) findViewById(R.id.chkVibrateOnText);
	}
	

	/**
	 * Plays a sample sound at the level just chosen.
	 */
	private void playSound() {
		TurboViewHelper.playAdjustVolume(this, null);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code is handled, so results such as the WiFi settings return are ignored.
        switch (requestCode) {
        case 0:
            break;
        }
    }
	
	/**
	 * Compares the fields with the values Constants holds. The address counts as unchanged in
	 * either form, bare or with the port: for host "h" on port 5000, both "h" and "h:5000" match.
	 * With no helper it always reports false.
	 */
	private boolean connectionParamsChanged() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		String user,pass,ip;
		if (helper != null) {
			user = txtUsername.getText() + "";
			pass = txtPassword.getText() + "";
			ip = txtServerIP.getText() + "";
			
			if (!user.equals(Constants.getUsername())) 
				return true;
			else if (!pass.equals(Constants.getPassword())) 
				return true;
			else if (!ip.equals(Constants.getServerIP()) && !ip.equals(Constants.getServerIP() + ":" + Constants.getServerPort())) 
				return true;
		}
		
		return false;
	}

	private void updateDB() {
		String user,pass,ip;
		user = txtUsername.getText() + "";
		pass = txtPassword.getText() + "";
		ip = txtServerIP.getText() + "";
		// Scales the slider's fraction to the maximum that AudioUtil reports. For example,
		// progress 5 of 15 with a maximum of 15 stores 5.
		double normalizedVolume = (float)sldVolumeControl.getProgress()/sldVolumeControl.getMax();
		int volumeLevel = (int)(AudioUtil.getVolumeMusicMax(this) * normalizedVolume);
		AppSettings info = ipSettingsDB.readDatabase();
		info.ip = ip;
		info.username = user;
		info.pass = pass;
		info.volumeLevel = volumeLevel;
		info.setVibrateOnRx(chkVibrateOnCall.isChecked());
		info.setVibrateOnText(chkVibrateOnText.isChecked());
		info.setRememberVolume(chkRememberVolume.isChecked());
		info.setWarnIfVolumeLow(chkWarnIfVolumeLow.isChecked());
		try {
			
			// The vibrate choices take effect in Constants at once, ahead of the database write.
			Constants.VIBRATE_ON_RX_CALL = info.getVibrateOnRx();
			Constants.VIBRATE_ON_TEXT = info.getVibrateOnText();
			
			for(int i=0; i< this.historyItems.size();i++)
				Log.e(TAG, "History Item " + i + " " + historyItems.get(i) + " " + historyItems.get(i).serverMajorVersion() + "." + historyItems.get(i).serverMinorVersion);
			// Any failure in the write is only logged, so the settings stay unsaved without any
			// notice to the user.
			ipSettingsDB.update(info);
		} catch (Exception e) {
			Log.e(TAG, "Exception updating database: " + e);
		}
	}
	
	private void attemptConnection(TurboViewHelper helper) {
		String user,pass,ip;
		user = txtUsername.getText() + "";
		pass = txtPassword.getText() + "";
		ip = txtServerIP.getText() + "";
		Constants.setConnectionParams(ip, user, pass);
		// Connects with the values Constants holds after setConnectionParams, not with the raw
		// field text.
		helper.connect(Constants.getServerIP(), Constants.getServerPort(), Constants.getUsername(), Constants.getPassword());
	}

	public void updateSettings() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		String user,pass,ip;
		if (helper != null) {
			user = txtUsername.getText() + "";
			pass = txtPassword.getText() + "";
			ip = txtServerIP.getText() + "";
			double normalizedVolume = (double)sldVolumeControl.getProgress()/sldVolumeControl.getMax();
			int volumeLevel = (int)(AudioUtil.getVolumeMusicMax(this) * normalizedVolume);
			Intent settings = new Intent();
			int resultCode = Activity.RESULT_CANCELED;
			// Only a change of username, password or address reconnects and reports RESULT_OK with
			// the new values as extras; every other path reports RESULT_CANCELED.
			if (connectionParamsChanged()) {
				settings.putExtra("IP", ip);
				settings.putExtra("USER", user);
				settings.putExtra("PASS", pass);
				settings.putExtra("VOLUME", volumeLevel);
				attemptConnection(helper);
				helper.setAttemptingLogin(true);
				resultCode = Activity.RESULT_OK;
				Log.e(TAG, "Successfully updated database, and requested reconnect");
			} else {
				if (databaseAltered)
					resultCode = Activity.RESULT_CANCELED;
				resultCode = Activity.RESULT_CANCELED;
			}
			
			// When this screen runs inside a parent activity, the result is set on the parent,
			// because that is the activity its caller gets a result from.
			if (this.getParent() == null) this.setResult(resultCode, settings);
			else				 this.getParent().setResult(resultCode, settings);
			// Saves the fields even when nothing connection-related changed, so volume and
			// checkbox choices persist.
			updateDB();
		} else {
			Log.e(TAG, "HELPER WAS NULL.");
		}
	}

	@Override
	public void finish() {
		// The result must be set before super.finish() for the caller to receive it, so
		// updateSettings runs first.
		updateSettings();
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null) {
			helper.removeConnectionListener(listener);
			helper.removeListener(LoginReplyMsg.class, loginListener);
			helper.removeListener(GatewayNameMsg.class, gatewayNamePacketListener);
			addedListeners = false;
		}
		super.finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back goes through finish() so the result and saved settings are applied; the key is then
		// reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	private final class ConnectClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// While a login is pending, further taps do nothing, so only one attempt runs at a
			// time.
			if (!loginListener.isConnecting()) {
				TurboViewHelper helper = TurboViewHelper.getHandle();
				if (helper != null) {
					// Auto-connect stays paused while the login listener is added, and the pause
					// is lifted before the new connect begins.
					helper.pauseAutoConnect(true);
					helper.addListener(LoginReplyMsg.class, loginListener);
				}
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						btnConnectAndSave.setText("Connecting, please wait...");
					}
				};
				btnConnectAndSave.post(runnable);

				if (helper != null) {
					helper.pauseAutoConnect(false);
					// The fields are saved before connecting, so the database holds what was tried
					// even if the login fails.
					updateDB();
					attemptConnection(helper);
					loginListener.setIsConnecting(true);
					helper.setAttemptingLogin(true);
				}
			}
		}
		
	}

	/**
	 * Every LoginListener equals every other and all share one hash code, so any collection that
	 * compares by equals treats each instance as the same listener. An instance other than the one
	 * registered can therefore remove it.
	 */
	private final class LoginListener implements PacketListener {
		boolean isConnecting = false;

		@Override
		public int hashCode() {
			return 10000;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof LoginListener)
				return true;
			return false;
		}

		public void setIsConnecting(boolean value) {
			isConnecting = value;
		}

		public boolean isConnecting() {
			return isConnecting;
		}

		/**
		 * Adds the current fields as a history entry with an empty name unless
		 * ConnectionHistoryItem.equals matches a stored one. The gateway-name listener may later
		 * fill in the name.
		 */
		private void saveConnectionItemIfDNE() {
			AppSettings settings = ipSettingsDB.readDatabase();
			ConnectionHistoryItem[] items = settings.getConnectionHistory();
			ConnectionHistoryItem newItem = new ConnectionHistoryItem("",
					getUsername(), getPassword(), getIP());

			boolean foundItem = false;
			for (int i = 0; i < items.length; i++) {
				ConnectionHistoryItem item = items[i];
				if (newItem.equals(item)) {
					foundItem = true;
				}
			}

			if (!foundItem) {
				// Not found (i.e. it doesn't already exist, then add it).
				// make new history items.
				List<ConnectionHistoryItem> newItems = new ArrayList<ConnectionHistoryItem>();
				
				// convert history items array to list
				for(ConnectionHistoryItem item : items)
					newItems.add(item);
				
				//add newItem
				newItems.add(newItem);
				
				// turn to array and save to database
				settings.connectionHistory = toArray(newItems);
				
				try {
					ipSettingsDB.update(settings);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		private AlertDialog.Builder createBuilderFor(LoginReplyMsg reply) {
			// The reply code is compared with each LoginReply constant's value. Any code not
			// listed gets the generic unknown-result message.
			int result = reply.response.A_value;
			AlertDialog.Builder builder = new AlertDialog.Builder(TurboVuiSettingsActivity.this);
			
			if (result == LoginReply.SUCCESS().A_value) {
				builder.setMessage(R.string.login_success);
			} else if (result == LoginReply.SUCCESS_TRIAL().A_value) {
				// The trial message includes the trial timeout sent in the reply.
				final String msg = TurboVuiSettingsActivity.this.getString(R.string.login_trial, reply.trialTimeout+"");
				builder.setMessage(msg);
			} else if (result == LoginReply.INVALID_ACCOUNT().A_value) {
				builder.setMessage(R.string.wrong_password);
			} else if (result == LoginReply.INCORRECT_VERSION().A_value) {
				builder.setMessage(R.string.incorrect_version);
			} else {
				builder.setMessage(R.string.login_result_unknown);
			}

			builder.setPositiveButton(android.R.string.ok, null);
			return builder;
		}

		@Override
		public void receivedPacket(PacketEvent packetEvent) {
			// Events already consumed by another listener are skipped.
			if (packetEvent.isConsumed()) {
				return;
			}

			final Packet packet = packetEvent.getPacket();
			// Only a reply that arrives while this screen is connecting is handled; the flag is
			// cleared first, so a later reply is ignored.
			if (packet instanceof LoginReplyMsg && isConnecting) {
				isConnecting = false;
				TurboViewHelper helper = TurboViewHelper.getHandle();
				if (helper != null) {
					helper.setAttemptingLogin(false);
					// Unregistered after one reply; the next Connect tap registers it again.
					helper.removeListener(LoginReplyMsg.class, loginListener);
				}
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						btnConnectAndSave.setText("Connect");
					}
				};
				runOnUiThread(runnable);

				final LoginReplyMsg reply = (LoginReplyMsg) packet;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The history entry is saved for any reply, whatever the login result.
						saveConnectionItemIfDNE();
						AlertDialog.Builder builder = createBuilderFor(reply);
						builder.create().show();
					}
				});
			}
		}
	}

	/**
	 * Uses the same equals and hash code scheme as LoginListener, so any instance matches the
	 * registered one in equals-based collections.
	 */
	private final class ConnectionListener implements IConnectionListener {
		private int failedConnectCount;
		private boolean haveShownDialog = false;

		@Override
		public int hashCode() {
			return 10000;
		}
		
		@Override
		public boolean equals(Object other) {
			if (other instanceof ConnectionListener)
				return true;
			return false;
		}
		
		@Override
		public void connectionEventOccurred(ConnectionEvent e) {
			if (!e.isConnected()) {
				// Counts disconnected events in a row; any connected event resets the count and
				// allows the dialog again.
				failedConnectCount++;
			} else {
				failedConnectCount = 0;
				haveShownDialog = false;
			}

			// The warning comes on the fourth failure in a row. It needs a non-empty server
			// address and a pending login, and it shows only once until a connection succeeds.
			if ((failedConnectCount > 3) && (!haveShownDialog)) {
				if (!Constants.getServerIP().equals("")) {
					if (loginListener.isConnecting()) {
						TurboViewHelper helper = TurboViewHelper.getHandle();
						if (helper != null) {
							// Stops waiting for a login reply and puts the button back to Connect.
							helper.removeListener(LoginReplyMsg.class, loginListener);
						}
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								btnConnectAndSave.setText("Connect");
							}
						};
						btnConnectAndSave.post(runnable);
						
						final String msg = "Unable to connect to the specified IP address." +
								"Please verify the IP address is correct. " +
								"If connecting over WiFi, ensure WiFi is on.";
						ShowAlertDialog dialog = new ShowAlertDialog(TurboVuiSettingsActivity.this, "Failed to Connect", msg, "OK", null);
						runOnUiThread(dialog);
						haveShownDialog = true;
					}
				}
			}
		}
	}

	private final class WiFiSettingsClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			// The button's resource id serves as the request code; onActivityResult does not act
			// on it.
			startActivityForResult(intent, R.id.btnGOTOWiFiSettings);
		}
	}
	
	/** Handles events for the volume control slider. */
	private final class VolumeControlListener implements SeekBar.OnSeekBarChangeListener { 
		@Override 
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    // Only changes made by the user are handled, so setting the progress in initGUI
		    // doesn't trigger this.
		    if (fromUser) {
		        final int value = sldVolumeControl.getProgress();
		        if (value != volumeCurrent) {
		        	// Only the cached level changes here; the stream volume is applied once the
		        	// user releases the slider.
		        	volumeCurrent = value;
		            lblVolumeLevel.post(new Runnable() {
		                @Override
		                public void run() {
		                    lblVolumeLevel.setText("" + value);
		                    // The colour is worked out when the posted task runs, from the cached
		                    // level at that moment.
		                    int color = ColorUtil.linearInterpolateRGBColor((float)volumeCurrent/volumeMax, new int[]{minVolumeColor, maxVolumeColor});
		                    lblVolumeLevel.setTextColor(color);
		                }
		            });
		        }
		    }
		}
		
		@Override 
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override 
		public void onStopTrackingTouch(SeekBar seekBar) {
		    // The volume is applied before the sample sound, so the sound plays at the new level.
		    setVolume();
		    playSound();
		}
		
		private void setVolume() {
		    // The flags are 0, so no volume panel or sound comes from this call.
		    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeCurrent, 0);
		}
    }
}
