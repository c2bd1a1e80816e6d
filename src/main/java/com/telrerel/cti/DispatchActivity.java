/*
 * Runs the main push-to-talk console screen. It loads saved settings, checks that the device can
 * record and play the required audio format, builds the radio-style display, LEDs and keypad, and
 * opens a tab host of child screens. It then gets or creates the shared TurboViewHelper connection
 * and registers one packet listener per message type. Those listeners run off the UI thread, so
 * every change to a view is posted back to the UI thread. Holding the PTT button connects and logs
 * in if needed, then streams audio to the selected contact. A mutex and a Debounce coordinate
 * key-up with the server's reply and the button release.
 */
package com.telrerel.cti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cti.turboview.data.AppSettings;
import cti.turboview.data.Constants;
import cti.turboview.data.Mutex;
import cti.turboview.data.RadioConstants;
import cti.turboview.data.RadioConstants.PressButtonInfo.PUI_ID;
import cti.turboview.data.TurboVuiSettingsDatabase;
import cti.turboview.gui.ContactSpinnerAdapter;
import cti.turboview.gui.LEDIndicator;
import cti.turboview.gui.MenuButton;
import cti.turboview.gui.MotoTurboRadioButtonListener;
import cti.turboview.messaging.Contact;
import cti.turboview.packet.AudioStreamBegin;
import cti.turboview.packet.AudioStreamData;
import cti.turboview.packet.GatewayNameMsg;
import cti.turboview.packet.IndicatorsUpdateMsg;
import cti.turboview.packet.LoginReplyMsg;
import cti.turboview.packet.RadioDisplayMsg;
import cti.turboview.packet.RadioStateChangeMsg;
import cti.turboview.packet.RequestToSendAudioReply;
import cti.turboview.packet.UserStatusChangeMsg;
import cti.turboview.packet.enums.LoginReply;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.listeners.ConnectionEvent;
import cti.turboview.protocol.listeners.IConnectionListener;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;
import cti.turboview.util.AndroidUtil;
import cti.turboview.util.AudioUtil;
import cti.turboview.util.Debounce;
import cti.turboview.util.DebugLog;
import cti.turboview.util.StringUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in fields shared between UI callbacks, the helper's listener threads and the
 * LED timer thread. Views are only touched from runnables posted to the UI thread. The PTT mutex
 * is released from several places: touch release, the debounce timeout, every connect or login
 * failure, and a failed or consumed send reply.
 */
public class DispatchActivity extends Activity {

	/**
	 * Turns presses and releases of the PTT button into key-up and key-down of an audio stream. It
	 * is also the Runnable the debouncer calls once the key-down has run its course.
	 */
	private class PTT_TouchListener implements View.OnTouchListener, Runnable {
		
		/**
		 * Holds the stream ID that sendAudio returned for the current key-up, so run() can cancel
		 * that same stream. It keeps the constructor's initial value until the first successful
		 * send.
		 */
		char currentStreamID;
		public PTT_TouchListener() {
			// The debouncer gets this listener as its callback, so the timeout path ends in run()
			// below. It is assigned to the outer field, so SoundPlayedCallback reads the same
			// instance. A new listener made by a later initGUI replaces it.
			debouncer = new Debounce(this, 500L);
			currentStreamID = '\uffff';
		}
		
		/**
		 * Called from within Debounce thread on timeout
		 */
		public void run() {
			// If the helper is gone, only the mutex is released. The button image and the stream
			// are left as they were.
			final TurboViewHelper helper = TurboViewHelper.getHandle();
			if (helper != null) {
				helper.stopSendingAudio();
				// run() executes on the debounce thread, so the background change is posted to the
				// button's UI thread.
				btnPTT.post(new SetBGRunnable(btnPTT, R.drawable.btnptt_dekeyed));
				DebugLog.e(TAG, "Stop sending audio: "+(int)currentStreamID);
				
				// Cancels the stream recorded at key-up. Then it checks recording again and stops
				// a second time if the first stop left the helper recording.
				helper.cancelStream(currentStreamID);

				if (helper.isRecording()) {
					helper.stopSendingAudio();
				}
			}
			
			DebugLog.e(TAG, "Debounce: state="+debouncer.getState());
			// Ends the key-up cycle by releasing the lock taken in ACTION_DOWN, so the next press
			// can acquire it.
			pttMutex.release();
		}

		/** 
		 * Triggers key-down when button is touched.  Will attempt to
		 * connect and/or log in if necessary.  Triggers key-up when 
		 * button is released.
		 */ 
		public boolean onTouch(View v, MotionEvent event) {
			// Any action other than DOWN and MOVE (UP, CANCEL and so on) falls to the default
			// branch, which clears the debounce state and releases the lock. Every branch returns
			// true, so the button keeps receiving the gesture.
			int eventType = event.getAction();
			switch(eventType) {
			    default:
			    	// Releasing marks the debouncer not-pressed; the delayed stop of the audio
			    	// comes through run() rather than here.
			    	debouncer.enterState(false);
			    	pttMutex.release();
			    	break;

			    // Finger motion while held is consumed without changing state, so sliding on the
			    // button neither keys down nor re-keys.
			    case MotionEvent.ACTION_MOVE:
			    	return true;
			   
			    case MotionEvent.ACTION_DOWN:
			    	
			    	// The debouncer is marked pressed before anything else. That way
			    	// SoundPlayedCallback, checking it later, knows the finger is still down.
			    	// Without a helper the state is reset at once and nothing is sent.
			    	debouncer.enterState(true);
			    	TurboViewHelper helper = TurboViewHelper.getHandle();
					if (helper == null) {
						debouncer.enterState(false);
						return true;
					}
					
			    	try { // Acquire PTT lock
						// Waits up to 250 for the lock. If another key-up still holds it, for
						// example while waiting on the server's reply or the debounce timeout,
						// this press is ignored.
						if (!pttMutex.attempt(250)) {
							DebugLog.e(TAG, "Didn't have PTT lock.");
							return true;
						}
					} catch (InterruptedException e1) {}
					// A press while the helper is already recording is treated as a continuation
					// of the current transmission and sends nothing new.
					if (helper.isRecording()) {
						// Player already has PTT pressed at this point...
						// do nothing.
					} else {
						DebugLog.e(TAG, "Attempting to key up.");
												
		    			boolean error = false;
		    			try {
							// startConnection creates and registers the helper if needed and
							// starts a connect. The returned helper may not be connected yet,
							// which is why the polling below follows.
							helper = startConnection();
						} catch (UnknownHostException e) {
							DebugLog.e(TAG,"UnknownHost: "+ e.getMessage());
							e.printStackTrace();
							error = true;
						} catch (IOException e) {
							DebugLog.e(TAG,"IOException: "+ e.getMessage());
							e.printStackTrace();
							error = true;
						}
						
						// On a connect error the error sound plays, the helper is torn down, a
						// dialog is shown, and the lock is handed back so a later press can retry.
						if (error) { 
							TurboViewHelper.playErrorBonk(DispatchActivity.this,null);
							helper.destroy();
							DebugLog.e(TAG,"Unable to connect.");
									    	 
							OKMessage(DispatchActivity.this, "IOFailure, Failed to connect.");
							pttMutex.release();
						} else {
							if (!helper.isConnected()) {
								// Polls every 100 for up to 20 checks, about two seconds in all.
								// The counter only advances when a check still finds no
								// connection, so an interrupted sleep does not use up a check.
								// These sleeps run on the thread that delivered the touch event.
								int count = 0;
								while (!helper.isConnected() && count < 20) {
									try {
										Thread.sleep(100);
										if (!helper.isConnected()) count++;
										else break;
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								if (!helper.isConnected()) {
									OKMessage(DispatchActivity.this, "Failed to connect.  Please try again.");
									pttMutex.release();
									return true;
								}
							}
							
							// Login is polled the same way, 20 checks of 100, once the socket is
							// up. A login failure still releases the lock before returning.
							if (helper.isConnected() && !helper.loggedIn()) {								
								int count = 0;
								while (!helper.loggedIn() && count < 20) {
									try {
										Thread.sleep(100);
										if (!helper.loggedIn()) count++;
										else break;
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								if (!helper.loggedIn()) {									
									DebugLog.e(TAG,"Failed to login.");
	    							OKMessage(DispatchActivity.this, "Failed to login.");

	    							pttMutex.release();
									
	    							return true;
								}
							}
														
							if (helper != null && helper.loggedIn()) {
								DebugLog.e(TAG, "LOGGED IN, attempt to send audio");
								// Sends to whichever contact the spinner or user list last
								// selected, DEFAULT_CONTACT until one is chosen. The returned
								// stream ID is kept for cancellation in run(). The lock stays
								// held; RequestToSendAudioReplyListener or the later release path
								// frees it.
								currentStreamID = helper.sendAudio(selectedContact.getUser(), new SoundPlayedCallback());		
							}
						}
					}	
				break;
			}
			
			return true;
		}
	}
	
	/**
	 * Posted to the button so that enabling or disabling happens on the UI thread. It is used to
	 * enable PTT after a successful login.
	 */
	private class SetPTTState implements Runnable {
		private boolean state;
		
		public SetPTTState(boolean _state) {
			DebugLog.e(TAG, "init SetPTTState: state="+_state);
			state = _state;
		}
		
		public void run() {
			DebugLog.e(TAG, "Set PTT state: "+state);
			btnPTT.setEnabled(state);
		}
	}
	
	/**
	 * Applies an LED state on the UI thread. For a blinking state only setBlinking(true) is called
	 * and the stored visibility is not used, which is why the blinking case passes -1.
	 */
	private class ChangeVisibility implements Runnable {
		
		private LEDIndicator view;
		private boolean blinking;
		private int visibility;
		
		public ChangeVisibility(LEDIndicator _view, int _visibility, boolean _blinking) {
			view = _view;
			blinking = _blinking;
			visibility = _visibility;
		}
		
		public void run() {
			if (blinking) {
				view.setBlinking(true);
			} else {
				view.setVisibility(visibility);
			}
		}
	}
	
	// Asynchronous callback for audio playback completed callback
	// called from external thread, wrap in runOnUiThread if you need
	// access to UI.
	private final class SoundPlayedCallback implements Runnable {
		/**
		 * Shows the keyed image only if the debouncer still reports the button as pressed. A
		 * release that came before playback finished leaves the image as it is.
		 */
		public void run() {
			if (debouncer.getState()) {
				btnPTT.post(new SetBGRunnable(btnPTT, R.drawable.btnptt_keyed));
			}
			DebugLog.e(TAG, "Keying up, state="+debouncer.getState());
		}
	}
	
	/**
	 * Background change for a view, posted so that non-UI threads (listeners, debounce, timer) can
	 * swap button images.
	 */
	private class SetBGRunnable implements Runnable {
		
		private int resID;
		private View view;
		
		public SetBGRunnable(View _view, int _resID) {
			view = _view;
			resID = _resID;
		}
		
		public void run() {
			view.setBackgroundResource(resID);
		}
	}	
	
	/**
	 * Destination of PTT audio. It is set from spinner or list selection and reset to
	 * DEFAULT_CONTACT on every login reply.
	 */
	private Contact selectedContact;
	/**
	 * The same adapter is handed to UserListActivity through a static field, so both screens show
	 * and select from one list.
	 */
	private ContactSpinnerAdapter contactAdapter;

	private TextView lblDEBUGAudioLatency;
	
	private Button btnPTT;
	private ChangeChannelGestureDetector changeChannelGestureListener;

	private TextView lblRadioDisplay;
	private TextView lblTopLine;
	private TextView lblBottomLine;
	
	private LEDIndicator lblGreenLED;
	private LEDIndicator lblYellowLED;
	private LEDIndicator lblRedLED;
	
	private Timer ledBlinkTimer;
	
	private PTT_TouchListener pttOnTouchListener;

	/**
	 * Last connection state seen by ConnectionListener. It is compared with each new event to
	 * detect a transition.
	 */
	private boolean connectionState = false;
	/**
	 * Set true by ConnectionListener on each connect/disconnect transition. GatewayNameListener
	 * clears it after showing one toast.
	 */
	private boolean displayGatewayName = false;
		
	public final static String TAG = "DISPATCH";
	
	private LocalActivityManager localActivityManager;
	
	/**
	 * Serializes PTT key-ups across the touch thread, the debounce thread and the packet listener
	 * threads. It is created in onCreate after initGUI; touches are only delivered after onCreate
	 * returns, so the listener never sees it null.
	 */
	private Mutex pttMutex;
	
	/**
	 * Keeps a second Back press from stacking another exit dialog while one is open.
	 */
	private boolean showingExitDialog = false;
	
	/**
	 * Placeholder contact built once for the class. It always sits at index 1 of contactList,
	 * after the all-users entry.
	 */
	private final static Contact DEFAULT_CONTACT;
	
	Spinner spnContacts;
	private List<Contact> contactList;
	
	Debounce debouncer;
	
	/**
	 * True between onPause and onResume. While it is set, OKMessage shows no dialogs and
	 * disconnect toasts are skipped. onResume also reads it to tell a return from a first start.
	 */
	private boolean isActivityPaused = false;
	
	static {
		// The default user is marked as not a client, so the client/gateway filter in
		// UserStatusUpdateListener keeps it in the list.
		User _user = User.CreateUnknownId();
		_user.isClient=false;
		_user.name="DEFAULT";
		
		DEFAULT_CONTACT = new Contact();
		DEFAULT_CONTACT.set(UserAvailabilityStatus.AVAILABLE(),0L,_user,0,0);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Constants must be initialized from the context before APP_NAME, the debug flag or
        // connection parameters are read below.
        Constants.init(this);
        setTitle(Constants.APP_NAME);
        Log.e(TAG, "ON CREATE CALLED.");
        
        try {
        	// If the package info cannot be read, the build is treated as release, so debug
        	// logging and the latency label stay off.
        	Constants.debugging = Constants.isDebugBuild(this);
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e(TAG, "DON'T KNOW IF RELEASE OR DEBUG BUILD! : "+e);
        	Log.e(TAG, "ASSUMING NOT DEBUG BUILD.");
        	Constants.debugging = false;
        }
        DebugLog.setDebugLogging(Constants.debugging);

        String versionInfo = "v"+Constants.APP_VERSION;
        // Installs a process-wide handler for exceptions that nothing else catches. It is given
        // the version string so reports can be told apart.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionRemoteLogger(
        		null, "http://crashlogs.example/android/UploadStacktrace.php", versionInfo));
        // A window feature must be requested before setContentView. It enables the title-bar
        // spinner that initGUI turns on and a successful login turns off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        boolean firstRun = false;
        AppSettings info = null;
        try {
		    TurboVuiSettingsDatabase db = new TurboVuiSettingsDatabase(this);
	        info = db.readDatabase();
	        // Read before being cleared on the in-memory settings, so the first-run dialog and the
	        // volume-restore skip below still see this start as the first.
	        firstRun = info.isFirstRun();
	        
	        info.setFirstRun(false);
	        
	        Constants.VIBRATE_ON_RX_CALL = info.vibrateOnRx;
	        Constants.VIBRATE_ON_TEXT = info.vibrateOnText;
	        Constants.setConnectionParams(info.ip,info.username, info.pass);
	        
	        // The saved volume is skipped on the first run, since no level has been stored by an
	        // earlier session.
	        if (!firstRun && info.getRememberVolume()) {
	        	int vol = info.getVolumeLevel();
	        	Log.e(TAG, "SET VOLUME to ="+vol);
	        	AudioUtil.setVolumeMusic(this,vol);
	        }
	        
	        // Last, so that a failed upload leaves the settings above applied and the date unstored.
	        if (db.needUploadedSpecs(info)) {
	        	AndroidUtil.LogDeviceInfo(this);
	        	db.markUploadedSpecs(info);
	        }
        
        } catch (Exception e) {
        	DebugLog.e(TAG, "Exception updating database:"+e);
        	Constants.printStackTraceString(e, TAG);
        }
       
        boolean appCanRun = checkPhoneCapabilities();
        // When the audio format check fails, no layout is set and nothing below runs. The only
        // thing left on screen is the dialog whose OK finishes the activity.
        if (appCanRun) {
        	setContentView(R.layout.main);
        	initGUI(savedInstanceState);
            
	        ledBlinkTimer = new Timer("LED_BLINK_TIMER", true);
	        // A daemon timer fires LEDBlinkTask every 250 from start, toggling any blinking LEDs.
	        // It is cancelled in onDestroy.
	        ledBlinkTimer.scheduleAtFixedRate(new LEDBlinkTask(), 0, 250);
	        
	        pttMutex = new Mutex();
	        selectedContact = DEFAULT_CONTACT;
	        
	        TurboViewHelper helper = TurboViewHelper.getHandle();	        
	        initTabHost(savedInstanceState);

	        // With no helper yet, startConnection creates one and registers this activity's
	        // listeners. When a helper outlives an earlier instance of the activity, the listeners
	        // for this new instance are added to it here.
	        if (helper == null) {
	        	DebugLog.e(TAG, "starting connection");
	        	
	        	try {
	    			startConnection();
	    		} catch (UnknownHostException e) {
	    			Log.e(TAG, e.getMessage());
	    		} catch (IOException e) {
	    			Log.e(TAG, e.getMessage());
	    		}
	        } else {
	        	DebugLog.e(TAG, "Helper was not null");
	        	registerListeners(helper);
	        }        
	        
	        Log.e(TAG, "Activity INIT'd!");
	        // Layouts without a contact spinner are locked to landscape.
	        if (findViewById(R.id.spnContacts) == null) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	        
	        // Only one prompt is shown per start. The welcome dialog has priority, then the
	        // settings screen when IP, user or password is missing, then the low-volume warning.
	        if (firstRun) {
	        	firstTimeRunning();
	        } else if (!haveRequiredConnectionInfo()) {
	        	callSettingsWithHelp();
	        } else if (AudioUtil.isVolumeLow(this) && info != null && info.getWarnIfVolumeLow()) {
	    		warnUserVolumeIsLow();
	        }    
        }
    }
    
    @Override 
    public void onStart() {
    	super.onStart();
    }
    
    private void warnUserVolumeIsLow() {
		String msg = getResources().getString(R.string.low_volume_warning);
		// Runs only if the user answers Yes; it sets music volume to the device maximum.
		Runnable setVolumeRunnable = new Runnable() {
			public void run() {
				int maxVolumeLevel = AudioUtil.getVolumeMusicMax(DispatchActivity.this);
				AudioUtil.setVolumeMusic(DispatchActivity.this, maxVolumeLevel);
			}
		};
		ShowAlertDialog dialog = new ShowAlertDialog(this, "Volume Low", msg, "Yes", setVolumeRunnable, "No", null);
		this.runOnUiThread(dialog);    	
    }
    
    /**
     * Checks that IP, username and password have
     * been entered into app so successful login
     * might be attempted.
     */
    private boolean haveRequiredConnectionInfo() {
    	// Returns false as soon as any of the three values is null or empty.
    	return !(StringUtil.isEmptyOrNull(Constants.getServerIP()) ||
    		StringUtil.isEmptyOrNull(Constants.getUsername()) ||
    		StringUtil.isEmptyOrNull(Constants.getPassword()));
    }
    
    private void callSettingsWithHelp() {
		Intent turboSettingsIntent = new Intent(this, TurboVuiSettingsActivity.class);
		Bundle settingsExtras = new Bundle();
		// Tells the settings screen it was opened to help the user fill in connection details.
		settingsExtras.putBoolean("is_first_time", true);
		turboSettingsIntent.putExtras(settingsExtras);
		 
		// Launched with request code 0, which onActivityResult does not handle; only the menu's
		// settings request code does.
		startActivityForResult(turboSettingsIntent, 0);    	
    }
    
    @Override
    public void startActivityForResult(Intent intent, int resultVal) {
    	super.startActivityForResult(intent, resultVal);
    }
    
    private void firstTimeRunning() {	
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch(button) {
                	case DialogInterface.BUTTON_POSITIVE:
                		dialog.dismiss();
                		// OK opens settings only when connection details are still missing. Exit
                		// finishes the activity, which also tears down the helper.
                		if (!haveRequiredConnectionInfo()) {
                			callSettingsWithHelp();                			
                		}
                    break;
                    
                    case DialogInterface.BUTTON_NEGATIVE:
                    	dialog.dismiss();
                    	finish();
                    break;

                    default:
                        throw new IllegalArgumentException("Received click for unexpected view in dialog.");
                }
            }
        };

        LayoutInflater factory = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Reuses the exit-dialog layout for its message view, replacing the text with the welcome
        // string.
        View textEntryView = factory.inflate( R.layout.exit_dialog, null );
        TextView txtMsg = (TextView)textEntryView.findViewById(R.id.lblExitMessage);
        
        String msgWelcome = getResources().getString(R.string.msgWelcome);
        txtMsg.setText(msgWelcome);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Welcome to "+Constants.APP_NAME);
        builder.setView(textEntryView);
                
        AlertDialog alertDialog = builder.create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",listener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit",listener);
        alertDialog.show();
	}
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	this.setTitle(Constants.APP_NAME);
    	// Rebuilds the layout and all view references. That gives a new PTT listener and
    	// debouncer, and a new contact list and adapter published to UserListActivity.
    	super.setContentView(R.layout.main);
    	initGUI(savedInstanceState);
    	// The new layout's TabHost needs its tabs; the earlier manager's tab activities end here.
    	if (localActivityManager != null) localActivityManager.removeAllActivities();
    	initTabHost(savedInstanceState);
    }
    
    /**
     * Queries recording and playback support for the default audio format. Both must return
     * SUCCESS. Otherwise it shows a non-cancelable dialog whose OK finishes the activity, and it
     * returns false.
     */
    private final boolean checkPhoneCapabilities() {
    	boolean appCanRun;
    	AudioUtil.AudioFormatResult recordingCheck = AudioUtil.isAudioFormatSupportedRecording(Constants.DEFAULT_AUDIO_FORMAT);
    	AudioUtil.AudioFormatResult playbackCheck = AudioUtil.isAudioFormatSupportedPlayback(Constants.DEFAULT_AUDIO_FORMAT);
    	
    	if (recordingCheck != AudioUtil.AudioFormatResult.SUCCESS || playbackCheck != AudioUtil.AudioFormatResult.SUCCESS) {
    		String recordingReason;
    		String playbackReason;
    		
    		if (recordingCheck == AudioUtil.AudioFormatResult.UNSUPPORTED) {
    			recordingReason = "Required audio format for recording unsupported.";
    		} else if (recordingCheck == AudioUtil.AudioFormatResult.HARDWARE_QUERY_FAILED) {
    			recordingReason = "Unable to access hardware for recording.";
    		} else {
    			recordingReason = "";
    		}
    		
    		if (playbackCheck == AudioUtil.AudioFormatResult.UNSUPPORTED) {
    			playbackReason = "Required audio format for playback unsupported.";
    		} else if (playbackCheck == AudioUtil.AudioFormatResult.HARDWARE_QUERY_FAILED) {
    			playbackReason = "Unable to access hardware for playback.";
    		} else {
    			playbackReason = "";
    		}    		
    		
    		String message = Constants.APP_NAME+" is unable to run on this device. "+
    						recordingReason+" "+playbackReason;
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(message);
    		builder.setCancelable(false);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   KillAppRunnable finisher = new KillAppRunnable();
    		        	   finisher.run();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    		appCanRun = false;
    	} else {
    		appCanRun = true;
    	}
    	
    	return appCanRun;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        // Passes pause to the tab activities. The flag says whether this activity is finishing, so
        // they can react to a final pause.
        if (localActivityManager != null) localActivityManager.dispatchPause(isFinishing());
        
        isActivityPaused = true;
        DebugLog.e(TAG, "onPause() called.");
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	DebugLog.e(TAG, "onResume() called.");
        if (localActivityManager != null) localActivityManager.dispatchResume();
        
        // Only a return to the app warns of low volume; onCreate gives the start's one prompt.
        boolean returning = isActivityPaused;
        isActivityPaused = false;
        try {
    		TurboVuiSettingsDatabase ipSettingsDB = new TurboVuiSettingsDatabase(this);
    		AppSettings settings = ipSettingsDB.readDatabase();
        	
    		if (settings.getRememberVolume()) {
    			int maxVolumeLevel = AudioUtil.getVolumeMusicMax(this);
    			int appVolumeLevel = settings.getVolumeLevel();
    			DebugLog.e(TAG, "onResume(): resetting volume- "+appVolumeLevel);
    			// The saved level is clamped to the device maximum. For example, a saved 20 on a
    			// device whose maximum is 15 sets 15.
    			AudioUtil.setVolumeMusic(this,Math.min(maxVolumeLevel, appVolumeLevel));
    		}
    		
    		// The null check is redundant after the getRememberVolume call above; any exception
    		// from reading settings skips both the volume reset and the warning.
    		if (returning && AudioUtil.isVolumeLow(this) && settings != null && settings.getWarnIfVolumeLow()) {
        		warnUserVolumeIsLow();
            }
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
    
    @Override
    protected void onStop() {
    	DebugLog.e(TAG, "onStop() called.");
        // Tab activities are stopped before this activity's own onStop.
        if (localActivityManager != null) localActivityManager.dispatchStop();
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	DebugLog.e(TAG, "onDestroy() called.");
    	// Stops the LED timer thread so it no longer posts blinks to views of a destroyed
    	// activity.
    	if (ledBlinkTimer != null) ledBlinkTimer.cancel();
    	// If the system destroys the activity without finishing it while EXIT_ON_BACK is set, the
    	// tabs are destroyed as finishing and finish() runs. That also tears down the helper and
    	// saves the volume.
    	if (!isFinishing() && Constants.EXIT_ON_BACK) {
    		DebugLog.e(TAG, "CALLING FINISH from destroy");
	        if (localActivityManager != null) localActivityManager.dispatchDestroy(true);
    		finish();
    	} else {
	        if (localActivityManager != null) localActivityManager.dispatchDestroy(isFinishing());
    	}
    	super.onDestroy();
    }
    
    private void showExitDialog() {
        // The flag is set after show() and cleared by both the click handler and the dismiss
        // listener, so Back while the dialog is up does nothing.
        if (!showingExitDialog) {
			LayoutInflater factory = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        View textEntryView = factory.inflate( R.layout.exit_dialog, null );
	        TextView txtMsg = (TextView)textEntryView.findViewById(R.id.lblExitMessage);
	        
	        getResources().getString(R.string.app_name);
	        
	        String exitMsg = "Keep running in the background?";
	        txtMsg.setText(exitMsg);
	        
		    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {                        
		        public void onClick(DialogInterface dialog, int button) {
		            // No ends the process after finish() has destroyed the helper and saved the
		            // volume. Yes sends the task to the background with the connection still up.
		            // Cancel only closes the dialog.
		            if (button == DialogInterface.BUTTON_NEGATIVE) {
		                dialog.dismiss();
		                finish();
		                System.exit(0);
		            } else if (button == DialogInterface.BUTTON_POSITIVE) {
		                dialog.dismiss();
		                moveTaskToBack(true);
		            } else if (button == DialogInterface.BUTTON_NEUTRAL) {
		                dialog.dismiss();
		            } else {
		                throw new IllegalArgumentException("Received click for unexpected view in dialog.");
		            }

		            showingExitDialog = false;
		        }
		    };
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setIcon(R.drawable.exit);
		    builder.setTitle("Exit");
		    builder.setView(textEntryView);
		    
		    AlertDialog alertDialog = builder.create();
		    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",listener);
		    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",listener);
		    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Cancel",listener);
		    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    	public void onDismiss(DialogInterface dialog) {
		    		showingExitDialog = false;
		    	}
		    });
		    alertDialog.show();
		    showingExitDialog = true;
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// For Back, the first key-down (repeat 0) opens the exit dialog and the key-up is
    	// consumed. Repeated key-downs from a held key go to the default dispatch. All other keys
    	// are passed on unchanged.
    	if(event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
    		int action = event.getAction();
    		int repeatCount = event.getRepeatCount();
    		
    		if (action == KeyEvent.ACTION_DOWN && repeatCount == 0) {
    			onBackPressed();
    		} else if (action != KeyEvent.ACTION_UP) {
    			return super.dispatchKeyEvent(event);
    		}
    	} else {
	    	return super.dispatchKeyEvent(event);
    	}
    	
    	return true;
    }
    
    @Override
    public void onBackPressed() {
    	showExitDialog();
    }    
    
    
    @Override 
    public void finish() {
    	DebugLog.e(TAG, "finish() called on application.");
    	TurboViewHelper helper = TurboViewHelper.getHandle();
    	if (helper != null) {
    		helper.destroy();
    	} else {
    		DebugLog.e(TAG, "\tHelper was null.");
    	}
    	
    	AppSettings settings = null;
    	// Saves the current volume; the volume preferences are kept as the settings screen stored
    	// them. Any failure is ignored so super.finish() always runs.
    	try {
    		TurboVuiSettingsDatabase ipSettingsDB = new TurboVuiSettingsDatabase(this);
    		settings = ipSettingsDB.readDatabase();
    		settings.volumeLevel = AudioUtil.getVolumeMusicCurrent(DispatchActivity.this);
    		ipSettingsDB.update(settings);
    	} catch (Exception e) {
    	}

    	super.finish();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    private void initTabHost(Bundle savedInstanceState) {                
        Intent i; 
        TabHost.TabSpec spec;
        
        Resources res = getResources(); 
        final TabHost tabHost = (TabHost) findViewById(R.id.mainTabHost);
        if (tabHost != null) {
	        // Tab content is hosted activities, so the tab host needs its own
	        // LocalActivityManager. It is restored from the saved state, and the lifecycle
	        // overrides above forward pause, resume, stop and destroy to it.
	        localActivityManager = new LocalActivityManager(this, false);
	        localActivityManager.dispatchCreate(savedInstanceState);
	        
	        // setup must be called with the manager before any intent-based tab is added.
	        // clearAllTabs empties a host that may already hold tabs from an earlier
	        // initialization.
	        tabHost.setup(localActivityManager);
	        tabHost.setCurrentTab(0);
	        tabHost.clearAllTabs();
	        
	        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	        	public void onTabChanged(String tabId) {
	    			// Each tab change hides the soft keyboard, so a keyboard opened in one tab
	    			// does not stay over the next.
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
	        	}
	        });
	
	        // Start the contact list Activity in a Tab
	        i = new Intent().setClass(this, UserListActivity.class);
	        spec = tabHost.newTabSpec("users");
	        spec.setIndicator("Users", res.getDrawable(R.drawable.user_icon));
	        spec.setContent(i);
	        tabHost.addTab(spec);
	        
	        // Start the message list Activity in a Tab
	        
	        i = new Intent().setClass(this, TextMessagingActivity.class);
	        spec = tabHost.newTabSpec("texting");
	        spec.setIndicator("Messaging",res.getDrawable(R.drawable.text_msg_icon));
	        spec.setContent(i);
	        
	        tabHost.addTab(spec);
	        
	        // Start the Google Maps Activity in a Tab
	        i = new Intent().setClass(this, GoogleMapsActivity.class);
	        spec = tabHost.newTabSpec("map");
	        spec.setIndicator("Map",res.getDrawable(R.drawable.map_icon));
	        spec.setContent(i);
	        tabHost.addTab(spec);
	        
	        i = new Intent().setClass(this, TurboVuiSettingsActivity.class);
	        spec = tabHost.newTabSpec("trbovui_settings");
	        spec.setIndicator("App Settings",res.getDrawable(R.drawable.settings_icon));
	        spec.setContent(i);
	        tabHost.addTab(spec);
	        
	        i = new Intent().setClass(this, RadioSettingsActivity.class);
	        spec = tabHost.newTabSpec("radio_settings");
	        spec.setIndicator("Radio Settings",res.getDrawable(R.drawable.radiosettings));
	        spec.setContent(i);
	        tabHost.addTab(spec);
	        // Tabs are added in order Users, Messaging, Map, App Settings, Radio Settings; the
	        // host opens on index 0, the user list.
	        tabHost.setCurrentTab(0);
        }
    }
    
    private void initGUI(Bundle savedInstanceState) {
    	int debugVisibility;
    	lblDEBUGAudioLatency = (TextView)findViewById(R.id.lblAudioLatency);
    	    	
        // The audio latency label is kept in the layout but shown only in debug builds; layouts
        // without it are tolerated.
        if (Constants.debugging) {
        	debugVisibility = View.VISIBLE;
        } else {
        	debugVisibility = View.INVISIBLE;
        }
        
        if (lblDEBUGAudioLatency != null) { 
        	lblDEBUGAudioLatency.setVisibility(debugVisibility);
        }
     
        btnPTT = (Button)findViewById(R.id.btnRecord);
        pttOnTouchListener = new PTT_TouchListener();
        btnPTT.setOnTouchListener(pttOnTouchListener);
        DebugLog.e(TAG, "PTT disabled.");
        
        lblRadioDisplay = (TextView) findViewById(R.id.radio_display);
        // The title-bar progress spinner stays on until a login reply of SUCCESS or SUCCESS_TRIAL
        // hides it.
        setProgressBarIndeterminateVisibility(true);
        
        changeChannelGestureListener = new ChangeChannelGestureDetector();
        // Swipes across the radio display change channel; see ChangeChannelGestureDetector.
        lblRadioDisplay.setOnTouchListener(changeChannelGestureListener);
   
        lblTopLine = (TextView)findViewById(R.id.lblTopLine);
        lblBottomLine = (TextView)findViewById(R.id.lblBottomLine);
        lblGreenLED = (LEDIndicator)findViewById(R.id.lblGreenLEDIndicator);
        lblYellowLED = (LEDIndicator)findViewById(R.id.lblYellowLEDIndicator);
        lblRedLED = (LEDIndicator)findViewById(R.id.lblRedLEDIndicator);
        
        MenuButton btnBack = (MenuButton)findViewById(R.id.btnBack);
        MenuButton btnLeft = (MenuButton)findViewById(R.id.btnLeft);
        MenuButton btnRight = (MenuButton)findViewById(R.id.btnRight);
        MenuButton btnUp = (MenuButton)findViewById(R.id.btnUp);
        MenuButton btnDown = (MenuButton)findViewById(R.id.btnDown);
        
        MenuButton btnP1 = (MenuButton)findViewById(R.id.btnP1);
        MenuButton btnP2 = (MenuButton)findViewById(R.id.btnP2);
        MenuButton btnP3 = (MenuButton)findViewById(R.id.btnP3);
        MenuButton btnP4 = (MenuButton)findViewById(R.id.btnP4);
        
        MenuButton btnMenu = (MenuButton)findViewById(R.id.btnMenu);
        MenuButton btnOK = (MenuButton)findViewById(R.id.btnOK);
        
        // Radio button codes sent to the gateway
        btnBack.setID(PUI_ID.BACK_HOME);
        btnLeft.setID(PUI_ID.LEFT_ARROW);
        btnRight.setID(PUI_ID.RIGHT_ARROW);
        btnUp.setID(PUI_ID.CHANNEL_UP);
        btnDown.setID(PUI_ID.CHANNEL_DOWN);

        btnP1.setID(PUI_ID.RADIO_PROG_1);
        btnP2.setID(PUI_ID.RADIO_PROG_2);
        btnP3.setID(PUI_ID.RADIO_PROG_3);
        btnP4.setID(PUI_ID.RADIO_PROG_4);
        
        btnMenu.setID(PUI_ID.MENU);
        btnOK.setID(PUI_ID.OK_SELECT);
        
        // One listener serves every keypad button. It reads the button's ID at press time, so the
        // IDs set above decide which code is sent.
        MenuButtonTouchListener touch = new MenuButtonTouchListener();
        btnBack.setLongPressListener(touch);
        btnLeft.setLongPressListener(touch);
        btnRight.setLongPressListener(touch);
        btnUp.setLongPressListener(touch);
        btnDown.setLongPressListener(touch);
        btnP1.setLongPressListener(touch);
        btnP2.setLongPressListener(touch);
        btnP3.setLongPressListener(touch);
        btnP4.setLongPressListener(touch);

        btnMenu.setLongPressListener(touch);
        btnOK.setLongPressListener(touch);
        
        /* Create the Default Contact */
        contactList = new ArrayList<Contact>();
        // Index 0 is the all-users entry and index 1 the default contact. UserStatusUpdateListener
        // rebuilds the list with the same two leading entries.
        contactList.add(new Contact(true)); // add viewing ALL registered users as an option
        contactList.add(DEFAULT_CONTACT);
        
        spnContacts = (Spinner)findViewById(R.id.spnContacts);
        
        // The last argument tells the adapter whether this layout has a spinner.
        contactAdapter = new ContactSpinnerAdapter(this, R.layout.contact_row, R.id.bottomtext, contactList, spnContacts != null);
        contactAdapter.setSelectedContact(DEFAULT_CONTACT);
        
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener(){
        	@Override
    		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        		// Keeps the activity's send target and the adapter's highlighted contact in step.
        		// The same listener also serves the user list tab.
        		selectedContact = (Contact) contactAdapter.getItem(position);
       			if (selectedContact != null) {
       				contactAdapter.setSelectedContact(selectedContact);
       			}
        	}
        	
        	@Override
    		public void onNothingSelected(AdapterView<?> parentView) {
        	}
        };
        
        // UserListActivity needs these fields as well
        UserListActivity.ADAPTER = contactAdapter;
        UserListActivity.itemSelectedListener = itemSelectedListener;
        
        if (spnContacts != null) {
	        spnContacts.setAdapter(contactAdapter);
	        spnContacts.setOnItemSelectedListener(itemSelectedListener);
	        // Index 1 selects DEFAULT_CONTACT, matching the selectedContact set in onCreate.
	        spnContacts.setSelection(1);
        }
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater(); 
        inflater.inflate(R.menu.settings_menu, menu); 
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean handled = false;
		
		Class<?> c = null;
		// The menu item ID doubles as the request code, which is how onActivityResult recognizes a
		// return from settings.
		int id = item.getItemId();
		Intent i = null;
		
	    // Handle item selection 
	    switch (item.getItemId()) { 
	    case R.id.settingsOption:
	    	c = TurboVuiSettingsActivity.class;
	    	i = new Intent(this,c);
	        break;
	    
	    case R.id.radioSettingsOption:
	    	c = RadioSettingsActivity.class;
	    	i = new Intent(this,c);
	        break;
	        
	    case R.id.txtMsgOption:
	    	c = TextMessagingActivity.class;
	    	i = new Intent(this,c);
	        break;

	    case R.id.mapOption:
	    	c = GoogleMapsActivity.class;
	    	i = new Intent(this,c);
	    	
	    	Bundle extras = new Bundle();
	    	TurboViewHelper helper = TurboViewHelper.getHandle();
	    	if (helper != null) {
	        	// A copy taken under the contacts lock, as a status update may rebuild the map.
	        	List<Contact> snapshot = new ArrayList<Contact>();
	        	helper.getContacts(snapshot);
	        	Iterator<Contact> contacts = snapshot.iterator();
		    	
	        	// Only available contacts are written, under keys numbered without gaps. For
	        	// example, if the second of three contacts is unavailable, the extras hold
	        	// id0/name0/lat0/lon0 and id1 for the third contact.
	        	int index = 0;
	        	while (contacts.hasNext()) {
	        		Contact contact = contacts.next();
	        		
	        		if (contact.isAvailable()) {
	        			extras.putLong("id"+index,contact.getUser().id);
	        			extras.putString("name"+index, contact.toString());
	        			extras.putFloat("lat"+index, contact.getLat());
	        			extras.putFloat("lon"+index, contact.getLon());
	        			index++;
	        		}
	        	}
	        	
	    	}
	    	
	    	i.putExtras(extras);
	    	
	    	break;
		    
	    case R.id.exitOption:
	    	finish();
	    	// Exit ends the process right after finish(), so the intent check below is never
	    	// reached for this item.
	    	System.exit(0);
	    	break;
	    	
	    default:
	    	break;
	    }
	    
	    // Only items that set a target class launch an activity; Exit and unknown items fall
	    // through to the default handling.
	    if (c != null) {
	        startActivityForResult(i, id);
	    	handled = true;
	    } else {
	    	handled = super.onOptionsItemSelected(item);
	    }
	    
	    return handled; 
	}
    
	// Called in response to another activity being exited
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		TurboViewHelper helper = TurboViewHelper.getHandle();
		
		switch(requestCode) {
		// Only a return from the settings screen opened through the menu is handled. It must carry
		// RESULT_OK and a bundle with USER, PASS and IP strings.
		case R.id.settingsOption:
			
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String user = (String)bundle.get("USER");
					String pass = (String)bundle.get("PASS");
					String ip = (String)bundle.get("IP");
					Constants.setConnectionParams(ip, user, pass);
				    Log.e(TAG, "RETRIEVED NEW SETTINGS: user="+user+" ip="+ip);
				    
				    if (helper != null) {
				    	try {
				    		// An existing helper is disconnected and reconnected with the new
				    		// parameters right away. If there is no helper, the new values are
				    		// only stored for the next startConnection.
				    		helper.disconnect();
				    		helper.connect(Constants.getServerIP(), Constants.getServerPort(), Constants.getUsername(), Constants.getPassword());
				    		Toast toast = Toast.makeText(this,"Settings saved.",3);
				    		toast.show();
				    	} catch (IOException e) {
							Log.e(TAG, "IOException occurred disconnecting client.");
						}
				    }
				}
			}
			
			break;
		}
	}
	
	private void registerListeners(TurboViewHelper helper) {
		// One listener per packet class, plus a connection listener. Each call adds a new set to
		// the helper; the outer class instance is what they report to.
		helper.addListener(AudioStreamData.class, new AudioStreamDataListener());
		helper.addListener(AudioStreamBegin.class, new AudioStreamBeginListener());
		helper.addListener(IndicatorsUpdateMsg.class, new IndicatorsListener());
		helper.addListener(RadioDisplayMsg.class, new RadioDisplayListener());
		helper.addListener(RadioStateChangeMsg.class, new RadioStateListener());
		helper.addListener(RequestToSendAudioReply.class, new RequestToSendAudioReplyListener());
		helper.addListener(GatewayNameMsg.class, new GatewayNameListener());
		helper.addListener(UserStatusChangeMsg.class, new UserStatusUpdateListener());
		helper.addListener(LoginReplyMsg.class, new LogInListener());
		helper.addConnectionListener(new ConnectionListener());		
	}
	
	private TurboViewHelper startConnection() throws UnknownHostException, IOException {
		TurboViewHelper helper = TurboViewHelper.getHandle();            		
		if (helper == null) {
			// This overload creates the shared helper with the current connection parameters. The
			// listeners must be registered before connect() so the first login reply and state
			// packets are seen.
			helper = TurboViewHelper.getHandle(this, Constants.getServerIP(), Constants.getServerPort(), Constants.getUsername(), Constants.getPassword());
			registerListeners(helper);
		}

		// Only starts connecting; callers that need a live session poll isConnected and loggedIn
		// afterwards.
		if (!helper.isConnected()) {
			helper.connect();
		}
		
		return helper;
	}
	
	private final class UserStatusUpdateListener implements PacketListener {
		public void receivedPacket(final PacketEvent packet) {
			
			if (!packet.isConsumed()) { 
				final TurboViewHelper helper = TurboViewHelper.getHandle();
				if (helper != null) {
					// contactList holds all known contacts
					lblRadioDisplay.post(new Runnable() {
				    	public void run()  {
				    		contactList.clear();
				    		contactList.add(new Contact(true)); // add viewing ALL registered users as an option
				    		contactList.add(DEFAULT_CONTACT);
				    		// The helper appends its contacts after the two fixed entries. Any of
				    		// them marked as client or gateway is then dropped.
				    		helper.getContacts(contactList);
				    		
				    		// Drop clients and gateways from the list
				    		List<Contact> toRemove = new ArrayList<Contact>();
				    		for(Contact contact: contactList) {
				    			if (contact.getUser().isClient || contact.getUser().isGateway) {
				    				toRemove.add(contact);
				    			}
				    		}
				    		
				    		for(Contact contact: toRemove) {
				    			contactList.remove(contact);
				    		}
				    	
				    		try {
				    			// Sorting failures are ignored so the list is still refreshed
				    			// unsorted.
				    			Collections.sort(contactList,contactAdapter.getComparator());
				    		} catch (Exception e) {
				    		}
				    		contactAdapter.notifyDataSetChanged();						    		
				    	}
				    });
				}
			}
		}
	}
	
	private final class LogInListener implements PacketListener {
		public void receivedPacket(final PacketEvent packet) {
			DebugLog.e(TAG, "Login Response = "+packet);
			final TurboViewHelper helper;
			boolean spoofVersion;
				
			// Every login reply, consumed or not, resets the send target to the default contact,
			// because the contact list will be rebuilt for the new session.
			contactAdapter.setSelectedContact(DEFAULT_CONTACT);
			selectedContact = DEFAULT_CONTACT;
			
			runOnUiThread(new Runnable() {
		    	public void run()  {
		    		contactAdapter.notifyDataSetChanged();
		    	}
		    });
			if (!packet.isConsumed()) {
				LoginReplyMsg msg = (LoginReplyMsg)packet.getPacket();
				// Stores the server's version as major.minor.build for display elsewhere.
				RadioConstants.GATEWAY_VERSION = ""+msg.serverMajorVersion+"."+msg.serverMinorVersion+"."+msg.serverBuildVersion;
					
				helper = TurboViewHelper.getHandle();
				// Reply codes are compared by A_value. SUCCESS and SUCCESS_TRIAL both enable PTT,
				// show the dekeyed image and hide the progress spinner; the trial reply also shows
				// its notice first.
				if (msg.response.A_value == LoginReply.SUCCESS().A_value) {
					btnPTT.post(new SetPTTState(true));
					btnPTT.post(new SetBGRunnable(btnPTT, R.drawable.btnptt_dekeyed));
					runOnUiThread(new Runnable() {
				    	public void run()  {
							setProgressBarIndeterminateVisibility(false);
				    	}
				    });
				} else if (msg.response.A_value == LoginReply.SUCCESS_TRIAL().A_value) {
					OKMessage(DispatchActivity.this, "Trial Version", "Connection will be terminated in 5 minutes.", "OK", null);							
					btnPTT.post(new SetPTTState(true));
					btnPTT.post(new SetBGRunnable(btnPTT, R.drawable.btnptt_dekeyed));
					runOnUiThread(new Runnable() {
				    	public void run()  {
							setProgressBarIndeterminateVisibility(false);
				    	}
				    });
				} else if (msg.response.A_value == LoginReply.INCORRECT_VERSION().A_value) {
					
					Log.e(TAG, "Server version = "+msg.serverMajorVersion+"."+msg.serverMinorVersion+", "+
							"min version = 5.0, max version = 5.1, "+
							"current version="+Constants.CLIENT_MAJOR+"."+Constants.CLIENT_MINOR);
					
					// Retry with the server's version if it is 5.0 - 5.1 and differs from ours
					spoofVersion = 	(msg.serverMajorVersion >= Constants.MIN_SUPPORTED_MAJOR_VER && msg.serverMinorVersion >= Constants.MIN_SUPPORTED_MINOR_VER && msg.serverMajorVersion <= Constants.MAX_SUPPORTED_MAJOR_VER && msg.serverMinorVersion <= Constants.MAX_SUPPORTED_MINOR_VER && 
									!(Constants.CLIENT_MAJOR == msg.serverMajorVersion && Constants.CLIENT_MINOR == msg.serverMinorVersion));					
					
					Log.e(TAG, "Spoof version? "+spoofVersion);
					
					if (spoofVersion) {
						Constants.CLIENT_MAJOR = msg.serverMajorVersion;
						Constants.CLIENT_MINOR = msg.serverMinorVersion;
						// Consuming the packet marks it handled, so listeners that check
						// isConsumed skip this reply.
						packet.consume();
					} else {
						if (helper != null) {
							helper.destroy();
						}
						
						// An unsupported version tears down the helper and, once OK is pressed,
						// opens the settings screen.
						OKMessage(DispatchActivity.this, "Incorrect Version", "Gateway version must be 5.0.3 or greater.", "OK", new CallSettingsRunnable());
					}					
				} else if (msg.response.A_value == LoginReply.INVALID_ACCOUNT().A_value) {
					OKMessage(DispatchActivity.this, "Invalid Login Request", "Incorrect username or password.", "OK", new CallSettingsRunnable());							
					if (helper != null) {
						// A bad account clears the helper's login-attempt flag and, after OK,
						// opens settings so the credentials can be fixed.
						helper.setAttemptingLogin(false);
					}
				} else if (msg.response.A_value == LoginReply.NO_CONNECTION().A_value) { 
					OKMessage(DispatchActivity.this, "Server Error", "Unable to connect to server.", "OK", null);
					helper.setAttemptingLogin(false);
				}
			}
		}
	}
		
	private final class CallSettingsRunnable  implements Runnable {
		public void run() {
			callSettingsWithHelp();
		}
	}
	
	public void OKMessage(String msg) {
		OKMessage(this, msg);
	}
	private void OKMessage(Activity a, String msg) {
		OKMessage(a, "", msg, "OK", null);
	}
	
	/**
	 * All message dialogs pass through here. They are dropped while the activity is paused, and
	 * otherwise shown on the UI thread of the given activity.
	 */
	private void OKMessage(Activity a, String title, String msg, String button, Runnable callback) {
		if (!isActivityPaused) {
			ShowAlertDialog dialog = new ShowAlertDialog(a, title, msg, button, callback);
			a.runOnUiThread(dialog);
		}
	}
	
	private final class IndicatorsListener implements PacketListener {
		public void receivedPacket(PacketEvent packet) {
			if (!packet.isConsumed()) {
				IndicatorsUpdateMsg msg = (IndicatorsUpdateMsg)packet.getPacket();
				
				// ind_id and state are read as parallel arrays; indicator IDs other than the three
				// LEDs are ignored.
				for (int i = 0; i < msg.ind_id.length; i++) {
					switch(msg.ind_id[i]) {
						case RadioConstants.INDICATOR_ID.RED_LED:
							setLEDView(lblRedLED, msg.state[i]);
							break;
						case RadioConstants.INDICATOR_ID.GREEN_LED:
							setLEDView(lblGreenLED, msg.state[i]);
							break;
						case RadioConstants.INDICATOR_ID.YELLOW_LED:
							setLEDView(lblYellowLED, msg.state[i]);
							break;
					}
				}
			}
		}
		
		private void setLEDView(LEDIndicator view, byte state) {
			ChangeVisibility visible;
			// 0 hides the LED and 1 shows it steadily. 3, 6, 7 and 8 start blinking, driven by
			// LEDBlinkTask. Any other value is logged and the LED is hidden.
			switch(state) {
			    case 0:
			    	visible = new ChangeVisibility(view, View.INVISIBLE, false);
			        break;
			        
			    case 1:
			    	visible = new ChangeVisibility(view, View.VISIBLE,false);
			    	break;
			   
			    case 3:
			    case 6:
			    case 7:
			    case 8:
			    	// blinking states
			    	visible = new ChangeVisibility(view, -1, true);
			        break;
			    	
			    default:
			    	DebugLog.e(TAG,"Unrecognized state for an LED? "+state);
			    	visible = new ChangeVisibility(view, View.INVISIBLE,false);
			    	break;
			}
			
			view.post(visible);
		}
	}
	
	private final class AudioStreamDataListener implements PacketListener {
		public void receivedPacket(PacketEvent packet) {
			// Only debug builds update the latency label; otherwise audio data packets are ignored
			// here.
			if (Constants.debugging) {
				
				runOnUiThread(new Runnable() { 
					public void run()  {
						TurboViewHelper helper = TurboViewHelper.getHandle();
						if (helper != null) {
							long maxLat = helper.getMaxAudioLatency();
							long currentLat = helper.getLastAudioLatency();
							
							if (lblDEBUGAudioLatency != null) { 
								// Each value is right-aligned in four characters; for example, a
								// last latency of 37 shows as "  37".
								lblDEBUGAudioLatency.setText("Audio Lat(ms): last:"+String.format("%4s", currentLat)+" max:"+String.format("%4s", maxLat));
							}
						}
					}
				});
			}
		}
	}
	
	private final class AudioStreamBeginListener implements PacketListener {
		public void receivedPacket(PacketEvent packet) {
			Context context = DispatchActivity.this;
			// Uses the settings last loaded by the database class, so a stream start restores the
			// remembered volume without reading the database again.
			AppSettings settings = TurboVuiSettingsDatabase.MOST_RECENT_SETTINGS;
			AudioUtil.getVolumeMusicCurrent(context);
			
			if (settings != null && settings.getRememberVolume()) {
				AudioUtil.setVolumeMusic(context, settings.getVolumeLevel());
			}
		}
	}
	
	private final class RadioDisplayListener implements PacketListener {
		public void receivedPacket(PacketEvent packet) {
			if (!packet.isConsumed()) {
				RadioDisplayMsg msg = (RadioDisplayMsg)packet.getPacket();			
				// Builds a new RadioDisplayMsg from the received one for the posted runnable,
				// which applies it to the screen on the UI thread.
				lblRadioDisplay.post(new SetTextRunnable(new RadioDisplayMsg(msg)));
			}
		}
	}
	
	private class ChangeChannelGestureDetector implements View.OnTouchListener {
		private static final int SWIPE_MIN_DISTANCE = 50;
		  
		private final int REL_SWIPE_MIN_DISTANCE;
		private float downX, downY, upX, upY;
		private final DisplayMetrics dm = getResources().getDisplayMetrics(); 
		  
		public ChangeChannelGestureDetector() {
		
			// The threshold scales with screen density; for example, at density 1.5 a swipe must
			// travel more than 75 pixels.
			REL_SWIPE_MIN_DISTANCE = (int)(SWIPE_MIN_DISTANCE*dm.density);
		}

		public void onRightToLeftSwipe() {
			TurboViewHelper helper = TurboViewHelper.getHandle();
			if (helper != null) {
				// A right-to-left swipe sends a short press of channel down; left-to-right sends
				// channel up.
				helper.sendShortPress(PUI_ID.CHANNEL_DOWN);
			}
		}

		public void onLeftToRightSwipe() {
			TurboViewHelper helper = TurboViewHelper.getHandle();
			if (helper != null) {
				helper.sendShortPress(PUI_ID.CHANNEL_UP);
			}
		}

		public void onTopToBottomSwipe() {
		}

		public void onBottomToTopSwipe() {
		}
		
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			
			switch(event.getAction()) {
				// Only the start point is recorded on DOWN; nothing is sent until the finger
				// lifts.
				case MotionEvent.ACTION_DOWN: {
					downX = event.getX();
					downY = event.getY();
					consumed = true;
					return consumed;
				}
				case MotionEvent.ACTION_UP:
				// CANCEL is handled like UP, so an interrupted swipe that already travelled far
				// enough still changes channel.
				case MotionEvent.ACTION_CANCEL: {
					upX = event.getX();
					upY = event.getY();
					// Deltas are start minus end, so a finger moving right gives a negative
					// deltaX. Horizontal travel is checked first and wins when both axes pass the
					// threshold. Vertical swipes reach handlers that do nothing.
					float deltaX = downX - upX;
					float deltaY = downY - upY;
					consumed = true;
	
					// horizontal swipe detection
					if (Math.abs(deltaX) > REL_SWIPE_MIN_DISTANCE) {
						// left or right
						if (deltaX < 0) {
							this.onLeftToRightSwipe();
						} else if (deltaX > 0) {
							this.onRightToLeftSwipe();
						} else {
							consumed = false;
						}
					} else if (Math.abs(deltaY) > REL_SWIPE_MIN_DISTANCE) {
						// vertical swipe detection
						if (deltaY < 0) {
							this.onTopToBottomSwipe();
						} else if (deltaY > 0) {
							this.onBottomToTopSwipe();
						}
					}
					return consumed;
				}
			}
				
			return consumed;
		}
	}

	private final class RequestToSendAudioReplyListener implements PacketListener {
		public void receivedPacket(PacketEvent packet) {
			// A consumed reply or a failed request frees the PTT lock at once. On success the lock
			// stays held until release and the debounce timeout.
			if (packet.isConsumed()) {
				pttMutex.release();
			} else {
				RequestToSendAudioReply msg= (RequestToSendAudioReply)packet.getPacket();
				if (!msg.success) {
					pttMutex.release();
				}
			}
		}
	}
	
	private final class RadioStateListener implements PacketListener {
		
		/**
		 * The first unconsumed state packet seen by this listener instance only sets this flag and
		 * is not announced.
		 */
		private boolean seenRadioStatePacket = false;
		
		public void receivedPacket(PacketEvent packet) {
			if (!packet.isConsumed()) {
				if (seenRadioStatePacket) {
					final RadioStateChangeMsg msg = (RadioStateChangeMsg)packet.getPacket();		
					// A toast appears only when the reported state differs from the stored one.
					// The stored value is updated inside the posted runnable, on the UI thread.
					if (msg.connected != RadioConstants.RADIO_CONNECTED) {
						final String connectionMsg = (msg.connected ? "Radio connection to gateway made.":"Radio connection to gateway lost.");
						runOnUiThread(new Runnable() {
					    	public void run()  {
							    Toast toast = Toast.makeText(DispatchActivity.this,connectionMsg, 5000);
							    toast.show();				    	
							    
							    RadioConstants.RADIO_CONNECTED = msg.connected;
					    	}
					    });
					}
				} else {
					seenRadioStatePacket = true;
				}
			}
		}	
	}
	
	private final class GatewayNameListener implements PacketListener {
		public void receivedPacket(PacketEvent packet) {
			if (!packet.isConsumed() && displayGatewayName) {
				// Don't display the gateway name again, we already know it.
				displayGatewayName = false;
			    runOnUiThread(new Runnable() {
			    	public void run() {
			    		Toast toast = Toast.makeText(DispatchActivity.this,"Connected to "+RadioConstants.GATEWAY_NAME, 5000);
			    		toast.show();				    		
			    	}
			    });
			}
		}
	}
	
	private final class SetTextRunnable implements Runnable {
		
		private RadioDisplayMsg msg;
		
		public SetTextRunnable(RadioDisplayMsg _msg) {
			msg = _msg;
		}
		
		public void run() {
			// Primary and overlay text both go to the top line; secondary goes to the bottom line;
			// any other region is ignored.
			if (msg.region == RadioConstants.Region.PRIMARY || msg.region == RadioConstants.Region.OVERLAY) {
				setDetails(lblTopLine);
							
			} else if (msg.region == RadioConstants.Region.SECONDARY) {
				setDetails(lblBottomLine);
			}
		}	
		
		private void setDetails(TextView view) {
			// Only update the text box if our text actually changed (like with scrolling text)
			if (!view.getText().equals(msg.PlainText)) {
				view.setText(msg.PlainText);
				// Each font size step adds 6 to a base of 24; for example, FontSize 2 gives 36.
				view.setTextSize(msg.FontSize * 6 + 24);
				
				int fgColor,bgColor;
				fgColor = (msg.Inverted ? 0xFFCFD99B : Color.BLACK);
				bgColor = (msg.Inverted ? 0x9F000000 : Color.TRANSPARENT);
				
				view.setBackgroundColor(bgColor);
				view.setTextColor(fgColor);
				
				if (msg.FontBold) {
					view.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					view.setTypeface(Typeface.DEFAULT);
				}
	
				// Alignments other than the three handled keep left alignment.
				int textPosition = Gravity.LEFT;
				
				
				switch(msg.FontAlign) {
					case RadioConstants.FontAlign.LEFT: {
						textPosition = Gravity.LEFT;
						break;
					}
					case RadioConstants.FontAlign.RIGHT: {
						textPosition = Gravity.RIGHT;
						break;
					}
					case RadioConstants.FontAlign.CENTER: {
						textPosition = Gravity.CENTER_HORIZONTAL;
						break;
					}
				}
				
				// A single line with -1 as the marquee repeat limit, which the platform treats as
				// repeating without end for text too wide for the line.
				view.setMarqueeRepeatLimit(-1);
				view.setFadingEdgeLength(10);
				view.setLines(1);
				view.setGravity(textPosition);
			}		
		}
	}
	
	private final class KillAppRunnable implements Runnable {
		public void run() {
			finish();
		}
	}

    private final class ConnectionListener implements IConnectionListener {
		public void connectionEventOccurred(ConnectionEvent e) {
			// True exactly when the connected state changed. For example, false before and
			// connected now gives true; connected twice in a row gives false.
			displayGatewayName = (connectionState ^ e.isConnected());
			connectionState = e.isConnected();
			
			if (!e.isConnected()) {
				// A disconnect also marks the radio link down and shows the disabled PTT image.
				RadioConstants.RADIO_CONNECTED = false;
				
				btnPTT.post(new SetBGRunnable(btnPTT, R.drawable.btnptt_disabled));
				
				// The toast and the clearing of the display and LEDs are skipped while paused.
				if (!isActivityPaused) {
					runOnUiThread(new Runnable() {
						public void run() {
							// Connection was broken
							Toast toast = Toast.makeText(DispatchActivity.this,"Disconnected from "+RadioConstants.GATEWAY_NAME, 5000);
							toast.show();					
					    	
					    	lblTopLine.setText("");
					    	lblBottomLine.setText("");
					    	
					    	lblRedLED.reset();
					    	lblGreenLED.reset();
					    	lblYellowLED.reset();
						}
					});					
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}
		}	
	}
	
	private final class LEDBlinkTask extends TimerTask {
		public void run() {
			// Runs on the timer thread every 250. The check covers the time before initGUI has
			// assigned the views and the case where the layout was never set. The three blink
			// calls are posted to the UI thread.
			if (lblGreenLED != null) {
				lblGreenLED.post(new Runnable() { 
					public void run()  {
						lblGreenLED.blink();
						lblYellowLED.blink();
						lblRedLED.blink();
					}
				});
			}
		}
	}      
     
    private final class MenuButtonTouchListener implements MotoTurboRadioButtonListener {
		public void radioButtonPressed(int pressType, MenuButton b) {
			final TurboViewHelper helper = TurboViewHelper.getHandle();
			if (helper != null) { 
				// Press type 1 sends a long press of the button's PUI ID; any other type sends a
				// short press. Nothing is sent when there is no helper.
				if (pressType == 1) {
					helper.sendLongPress(b.getID());
				} else {
					helper.sendShortPress(b.getID());
				}
			}
		}	
	}
}
