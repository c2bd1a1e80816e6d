/*
 * Keeps one ClientConnection per process behind a lazily created singleton and routes each
 * incoming packet type to an inner PacketListener, which updates the contact maps, the radio
 * settings held in RadioConstants, the recent text history or the audio player. Outgoing audio
 * follows a handshake. sendAudio sends a request carrying a fresh stream ID. The reply listener
 * then sends the stream begin, prepares MicRecorder and plays a beep whose completion starts
 * recording. After that, MicListener's thread encodes each recorded block with the GSM codec and
 * writes it as a numbered data packet until stopSendingAudio sends the stream end. cancelStream
 * queues stream IDs that both the reply listener and StartRecordingRunnable check before recording
 * begins.
 */
package com.telrerel.cti;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import codec.abstraction.GSMCodec;
import codec.abstraction.ICodec;

import cti.turboview.android.audio.MicRecorder;
import cti.turboview.android.audio.MicRecorderListener;
import cti.turboview.data.Constants;
import cti.turboview.data.DefaultCompletionListener;
import cti.turboview.data.MediaPlayerProgressMonitor;
import cti.turboview.data.RadioConstants;
import cti.turboview.messaging.Contact;
import cti.turboview.messaging.RecentTextHistory;
import cti.turboview.packet.AckTextMsg;
import cti.turboview.packet.AudioHistoryEvent;
import cti.turboview.packet.AudioStreamBegin;
import cti.turboview.packet.AudioStreamData;
import cti.turboview.packet.AudioStreamEnd;
import cti.turboview.packet.CallAlertHistoryEvent;
import cti.turboview.packet.CallAlertMsg;
import cti.turboview.packet.CallAlertReplyMsg;
import cti.turboview.packet.CallStatusChangeMsg;
import cti.turboview.packet.ChannelZoneNameUpdateMsg;
import cti.turboview.packet.ChannelZoneStateMsg;
import cti.turboview.packet.CompletePacket;
import cti.turboview.packet.DisconnectClientMsg;
import cti.turboview.packet.EmergencyHistoryEvent;
import cti.turboview.packet.EmergencyReceiveMsg;
import cti.turboview.packet.EmergencyStateMsg;
import cti.turboview.packet.ExitCallAlertMsg;
import cti.turboview.packet.GatewayNameMsg;
import cti.turboview.packet.GatewayRadioIDMsg;
import cti.turboview.packet.GatewaySettingsReplyMsg;
import cti.turboview.packet.GetGatewaySettingsMsg;
import cti.turboview.packet.GetPreviousHistoryEventsMsg;
import cti.turboview.packet.HistoryAudioFileDataMsg;
import cti.turboview.packet.HistoryAudioFileStartMsg;
import cti.turboview.packet.HistoryAudioFileStopMsg;
import cti.turboview.packet.IndicatorUpdateMsg;
import cti.turboview.packet.IndicatorsUpdateMsg;
import cti.turboview.packet.LoginReplyMsg;
import cti.turboview.packet.LoginRequest;
import cti.turboview.packet.MonitorStateMsg;
import cti.turboview.packet.OnSendTextMsg;
import cti.turboview.packet.PCUserExAvailableMsg;
import cti.turboview.packet.PCUserExUnavailableMsg;
import cti.turboview.packet.PacketHeader;
import cti.turboview.packet.PacketHelper;
import cti.turboview.packet.PingMsg;
import cti.turboview.packet.PingReplyMsg;
import cti.turboview.packet.PowerStateMsg;
import cti.turboview.packet.PressButtonMsg;
import cti.turboview.packet.RadioDisplayMsg;
import cti.turboview.packet.RadioFirmwareVersMsg;
import cti.turboview.packet.RadioStateChangeMsg;
import cti.turboview.packet.ReceiveTextMsg;
import cti.turboview.packet.RemoveHistoryEventMsg;
import cti.turboview.packet.RequestToSendAudio;
import cti.turboview.packet.RequestToSendAudioReply;
import cti.turboview.packet.RestartRadioMsg;
import cti.turboview.packet.ScanStateMsg;
import cti.turboview.packet.SendTextMsg;
import cti.turboview.packet.ServerConnectMsg;
import cti.turboview.packet.UpdateGatewayTimeMsg;
import cti.turboview.packet.UserAvailabilityStruct;
import cti.turboview.packet.UserStatusChangeMsg;
import cti.turboview.packet.enums.LoginReply;
import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.ClientConnection;
import cti.turboview.protocol.data.AudioFormatCompression;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.Channel;
import cti.turboview.protocol.data.HistoryEvent;
import cti.turboview.protocol.data.PCMAudioFormat;
import cti.turboview.protocol.data.PCUserEx;
import cti.turboview.protocol.data.TextHistoryEvent;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.data.UserAccount;
import cti.turboview.protocol.data.Zone;
import cti.turboview.protocol.listeners.CompositeRunnable;
import cti.turboview.protocol.listeners.IConnectionListener;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;
import cti.turboview.serialization.CompactSerializer;
import cti.turboview.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Public methods mostly build a packet with PacketHelper and write it to the connection. Inner
 * listeners run on connection callbacks, and MicListener runs its own daemon thread, so shared
 * collections are locked on their own monitors.
 */
public class TurboViewHelper {
	/**
	 * Set by the private constructor through getHandle(Context, ...) and cleared by destroy, so
	 * getHandle() returns null before the first create and after a destroy.
	 */
	private static TurboViewHelper singleton;
	private static String TAG = "HELPER";
	
	/**
	 * Runs once, when the class is first loaded, so every listed class is registered with
	 * CompactSerializer under its numeric ID before any instance opens a connection that reads or
	 * writes them.
	 */
	static
	{
		CompactSerializer.RegisterType(Array.class, 12);
		CompactSerializer.RegisterType(GetGatewaySettingsMsg.class, 20);
		CompactSerializer.RegisterType(GatewaySettingsReplyMsg.class, 22);
		CompactSerializer.RegisterType(User.class, 23);
		CompactSerializer.RegisterType(PCUserEx.class, 24);
		CompactSerializer.RegisterType(UserAccount.class, 25);
		CompactSerializer.RegisterType(Channel.class, 27);
		CompactSerializer.RegisterType(Zone.class, 28);
		CompactSerializer.RegisterType(LoginRequest.class, 29);
		CompactSerializer.RegisterType(LoginReplyMsg.class, 30);
		CompactSerializer.RegisterType(RadioStateChangeMsg.class, 31);
		CompactSerializer.RegisterType(RadioDisplayMsg.class, 32);
		
		CompactSerializer.RegisterType(RequestToSendAudio.class, 33);
		CompactSerializer.RegisterType(RequestToSendAudioReply.class, 34);
		CompactSerializer.RegisterType(AudioStreamBegin.class, 35);
		CompactSerializer.RegisterType(AudioStreamData.class, 36);
		CompactSerializer.RegisterType(AudioStreamEnd.class, 37);
		
		CompactSerializer.RegisterType(RemoveHistoryEventMsg.class, 38);
		CompactSerializer.RegisterType(PressButtonMsg.class, 39);
		CompactSerializer.RegisterType(CallStatusChangeMsg.class, 40);
		CompactSerializer.RegisterType(IndicatorUpdateMsg.class, 41);
		CompactSerializer.RegisterType(CallAlertMsg.class, 42);
		CompactSerializer.RegisterType(CallAlertReplyMsg.class, 43);
		CompactSerializer.RegisterType(ExitCallAlertMsg.class, 44);
		
		CompactSerializer.RegisterType(UserAvailabilityStruct.class, 47);
		CompactSerializer.RegisterType(UserStatusChangeMsg.class, 48);
		CompactSerializer.RegisterType(PCUserExAvailableMsg.class, 49);
		CompactSerializer.RegisterType(PCUserExUnavailableMsg.class, 50);

		CompactSerializer.RegisterType(EmergencyReceiveMsg.class, 55);
		CompactSerializer.RegisterType(EmergencyStateMsg.class, 56);
		CompactSerializer.RegisterType(ScanStateMsg.class, 57);
		CompactSerializer.RegisterType(MonitorStateMsg.class, 58);
		CompactSerializer.RegisterType(RestartRadioMsg.class, 59);
		CompactSerializer.RegisterType(PowerStateMsg.class, 60);
		CompactSerializer.RegisterType(ChannelZoneStateMsg.class, 61);
		CompactSerializer.RegisterType(DisconnectClientMsg.class, 62);
		CompactSerializer.RegisterType(ChannelZoneNameUpdateMsg.class, 63);
		
		CompactSerializer.RegisterType(ReceiveTextMsg.class, 64);
		CompactSerializer.RegisterType(SendTextMsg.class, 65);
		CompactSerializer.RegisterType(OnSendTextMsg.class, 66);
        CompactSerializer.RegisterType(AckTextMsg.class, 67);

		CompactSerializer.RegisterType(HistoryEvent.class, 68);
		CompactSerializer.RegisterType(AudioHistoryEvent.class, 69);
		CompactSerializer.RegisterType(TextHistoryEvent.class, 70);
		CompactSerializer.RegisterType(CallAlertHistoryEvent.class, 71);
		CompactSerializer.RegisterType(EmergencyHistoryEvent.class, 72);
		CompactSerializer.RegisterType(GetPreviousHistoryEventsMsg.class, 73);
		CompactSerializer.RegisterType(HistoryAudioFileStartMsg.class, 74);
		CompactSerializer.RegisterType(HistoryAudioFileStopMsg.class, 75);
		CompactSerializer.RegisterType(HistoryAudioFileDataMsg.class, 77);

		CompactSerializer.RegisterType(PingMsg.class, 86);
		CompactSerializer.RegisterType(PingReplyMsg.class, 87);
		CompactSerializer.RegisterType(UpdateGatewayTimeMsg.class, 88);
        CompactSerializer.RegisterType(GatewayNameMsg.class, 90);
		CompactSerializer.RegisterType(RadioFirmwareVersMsg.class, 91);
		CompactSerializer.RegisterType(IndicatorsUpdateMsg.class, 93);
        CompactSerializer.RegisterType(GatewayRadioIDMsg.class, 95);
		
		CompactSerializer.RegisterType(ServerConnectMsg.class, 98);
	}
	
	private ClientConnection connection;
	Vibrator vibrator;
	
	/**
	 * Static, and set to 16 by every constructor call; it is passed as the bit depth of the
	 * PCMAudioFormat sent in each AudioStreamBegin and given to the GSM codec.
	 */
	private static char bitsPerSample;

    /**
     * Runnables from the latest sendAudio call; the reply listener runs them, followed by
     * StartRecordingRunnable, when the go-ahead beep finishes.
     */
    private Runnable[] transmittingCallback;

    /**
     * Both maps are keyed by user ID; each is modified only while its own monitor is held, and
     * readers that walk contacts must take the same lock.
     */
    private HashMap<Long, Contact> contacts, pcContacts;
	/**
	 * Outgoing stream IDs whose send should not turn into a recording; the list is guarded by its
	 * own monitor and drained by the reply listener.
	 */
	private ArrayList<Character> canceledStreams = new ArrayList<Character>(10);

	private TurboVuiAudioPlayer audioPlayer;
	private MicRecorder micRecorder; 
	private RecentTextHistory recentTextHistory;

	private Context context;	

	private User user;
	/**
	 * Set only by LoginReplyListener; loggedIn() also needs a running connection and a non-null
	 * user.
	 */
	private boolean loggedin;
	/**
	 * Starts at the recorder's default rate and is replaced by the rate granted in each successful
	 * send reply; MicListener reports it back to MicRecorder as the requested rate.
	 */
	private int audioSampleRate;
    /**
     * Sequence number of the next outgoing audio data packet; sendAudio resets it to 0 and the
     * MicListener thread increments it once per packet, so a char wraps from 65535 back to 0.
     */
    private char idx;

	/**
	 * One AudioID reused for every outgoing stream; only sourceStreamID changes per call, and
	 * sourceUserID is filled in once login succeeds.
	 */
	private AudioID audioID;
   
	/**
	 * Created on the first successful send reply together with micRecorder and stopped by destroy.
	 */
	private MicListener micListener;
	
	/**
	 * Private Constructor
	 * @param context
	 * @param serverName
	 * @param serverPort
	 * @param username
	 * @param password
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	private TurboViewHelper(Context context, String serverName, int serverPort, String username, String password) throws UnknownHostException, IOException
	{
		//1st Thing - Create the connection.
		connection = new ClientConnection(serverName, serverPort, username, password);
		// The connection is built first, on the line above; if its constructor throws, no other
		// field is set and no listener is registered.
		audioPlayer = new TurboVuiAudioPlayer(context);
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        recentTextHistory = RecentTextHistory.getHandle();
		
		//Generate my AudioID to use for outgoing streams.
		audioID = new AudioID();
		audioID.sourceMAC = Constants.MAC;
		// The cast keeps only the low 16 bits of the clock. For example, 70000 ms gives 70000 −
		// 65536 = 4464, which gives stream IDs a start that differs between runs.
		audioID.sourceStreamID = (char)System.currentTimeMillis();
        idx = 0;
		micRecorder = null;

		// Must be assigned before registerListeners, because RequestToSendAudioReplyListener
		// copies this context at construction to play its beeps.
		this.context = context;
		
		this.registerListeners();
		loggedin = false;
		user = null;
		audioSampleRate = MicRecorder.DefaultSamplingRate;
		bitsPerSample = 16;
		contacts  = new HashMap<Long, Contact>();
		pcContacts = new HashMap<Long, Contact>();
	}
	
	public long getLastAudioLatency(){
		return audioPlayer.getLastAudioLatency();
	}

    public long getMaxAudioLatency(){
    	return audioPlayer.getMaxAudioLatency();
    }

	public void addConnectionListener(IConnectionListener listener)
	{
		connection.addConnectionListener(listener);
	}
    public void pauseAutoConnect(boolean value){
        connection.pauseAutoConnect(value);
    }

	public boolean removeConnectionListener(IConnectionListener listener)
	{
		return connection.removeConnectionListener(listener);
	}

    /**
     * Sorts the list of contacts.
     * @param comp the comparator to use to sort these.
     * @return
     */
	public Iterator<Contact> getContacts(Comparator<Contact> comp)
    {
        // Copies the values into an array while holding the contacts lock, then sorts outside it,
        // so a slow comparator does not block the status listener from rebuilding the map.
        final Contact[] contactAry;
        synchronized (contacts)
        {
            Collection<Contact> c = contacts.values();
            contactAry = new Contact[c.size()];
            c.toArray(contactAry);
        }
        
        // If the comparator throws, the failure and every contact are logged, and the array is
        // returned in whatever order the sort left it.
        try{
	        Arrays.sort(contactAry, comp);
        }catch (Exception e){
        	DebugLog.e(TAG, "Exception sorting contacts, " + e);
        	DebugLog.e(TAG, "# Contacts=" + contactAry.length);
        	for (int i = 0; i < contactAry.length; i++)
        		DebugLog.e(TAG, "\tContact["+i+"] = " + contactAry[i]);
        }
        
        // Iterates the private snapshot, so later map changes are not seen. remove is refused, and
        // calling next past the end throws ArrayIndexOutOfBoundsException from the array access.
        return new Iterator<Contact>()
        {
        	int index = 0;
        	
        	@Override
        	public boolean hasNext()
        	{
        		return index < contactAry.length;
        	}
        	
        	@Override
        	public Contact next()
        	{
        		Contact c = contactAry[index];
        		index++;
        		return c;
        	}
        	
        	@Override
        	public void remove()
        	{
        		throw new UnsupportedOperationException("Removing items is not supported.");
        	}
        };
    }
	/**
	 * Returns a live iterator over the map values without locking, so callers must hold the
	 * contacts monitor while iterating, as the list overload below does.
	 */
	public Iterator<Contact> getContacts()
	{
        return contacts.values().iterator();
	}
    public void getContacts(List<Contact> list){
        // Under the lock that the status listener holds while it rebuilds the map.
        synchronized (contacts) {
            Iterator<Contact>it = getContacts();
            while (it.hasNext()){
                Contact contact = it.next();
                list.add(contact);
            }
        }
    }
	
	/**
	 * Returns the helper if it has been created, otherwise null.
	 * @return
	 */
	public static TurboViewHelper getHandle()
	{
		return TurboViewHelper.singleton;
	}
	
	/**
	 * The first call builds the helper. Later calls ignore context and reconnect the existing
	 * connection with the new server and credentials, so the listeners registered earlier stay
	 * attached.
	 */
	public static TurboViewHelper getHandle(Context context, String serverIP, int serverPort, 
			String username, String password) throws UnknownHostException, IOException{
		if (TurboViewHelper.singleton == null)
			singleton = new TurboViewHelper(context, serverIP, serverPort, username, password);
		else
			singleton.setConnectionParams(serverIP, serverPort, username, password);

		return singleton;
	}
	
	/**
	 * Closes the current connection and reconnects with the given parameters.
	 */
	public void setConnectionParams(String serverIP, int serverPort, String username, String password)throws IOException
	{			
		// Closing first ensures forceConnect starts from a closed connection instead of one still
		// open to the old server.
		connection.closeIO();
		connection.forceConnect(serverIP, serverPort, username, password);
	}
	
	public void destroy()
	{
		try 
		{
			// If connection.destroy throws, the catch below skips stopping the mic thread and
			// clearing the singleton, so getHandle() still returns this instance.
			connection.destroy();
			if (micListener != null) micListener.stop();
			singleton = null;
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "IOException destroying connection : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void registerListeners()
	{
		DebugLog.e(TAG, "TurboViewHelper.registerListeners()");
		
		// Every listener is created once here and lives as long as the connection; each one
		// ignores events that an earlier listener has already consumed.
		LoginReplyListener loginReplyListener = new LoginReplyListener();
		// Gets the context field rather than the constructor parameter, which is why the
		// constructor assigns the field before calling this method.
		RequestToSendAudioReplyListener sendAudioReplyListener = new RequestToSendAudioReplyListener(context);		
		RequestToSendAudioListener sendAudioListener = new RequestToSendAudioListener();
		AudioStreamBeginListener audioStreamBeginListener = new AudioStreamBeginListener();
		AudioStreamDataListener audioDataListener = new AudioStreamDataListener();
		AudioStreamEndListener audioEndListener = new AudioStreamEndListener();
		UserStatusChangeListener userStatusListener = new UserStatusChangeListener();
		PCUserUnavailableListener pcUserUnavailableListener = new PCUserUnavailableListener();
		PCUserAvailableListener pcUserAvailableListener = new PCUserAvailableListener();
		TextMessageHistoryListener textHistoryListener = new TextMessageHistoryListener();
		RadioFirmwareListener firmwareListener = new RadioFirmwareListener();
        GatewayRadioIDListener radioIDListener = new GatewayRadioIDListener();
        GatewayNameListener gatewayNameListener = new GatewayNameListener();
		MonitorStateListener monitorListener = new MonitorStateListener();
		ScanStateListener scanListener = new ScanStateListener();
		AllChannelZoneNamesListener zoneNamesListener = new AllChannelZoneNamesListener();
		CurrentChannelZoneListener currentZoneListener = new CurrentChannelZoneListener();
		TXPowerStateListener txPowerListener = new TXPowerStateListener();
		
		// One listener per packet class. The key is the class that the connection is expected to
		// report for the packet, so each listener below casts event.getPacket() to exactly that
		// class.
		addListener(UserStatusChangeMsg.class, userStatusListener);
		addListener(PCUserExAvailableMsg.class, pcUserAvailableListener);
		addListener(PCUserExUnavailableMsg.class, pcUserUnavailableListener);
		addListener(RequestToSendAudioReply.class, sendAudioReplyListener);
		addListener(LoginReplyMsg.class, loginReplyListener);
		addListener(RequestToSendAudio.class, sendAudioListener);
		addListener(AudioStreamBegin.class, audioStreamBeginListener);
		addListener(AudioStreamData.class, audioDataListener);
		addListener(AudioStreamEnd.class, audioEndListener);
		addListener(RadioFirmwareVersMsg.class, firmwareListener);
        addListener(GatewayRadioIDMsg.class, radioIDListener);
        addListener(GatewayNameMsg.class, gatewayNameListener);
		addListener(MonitorStateMsg.class, monitorListener);
		addListener(ScanStateMsg.class, scanListener);
		addListener(ChannelZoneStateMsg.class, currentZoneListener);
		addListener(PowerStateMsg.class, txPowerListener);
		addListener(ChannelZoneNameUpdateMsg.class, zoneNamesListener);
		addListener(TextHistoryEvent.class, textHistoryListener);
	}	
	
	/**
	 * Lets other code receive the same packet types. Whether it sees an event before these
	 * listeners depends on the connection's dispatch order, so the isConsumed checks matter.
	 */
	public void addListener(Class<?> c, PacketListener packetListener)
	{
		connection.addListener(c, packetListener);
	}
	
	public boolean removeListener(Class<?> someClass, PacketListener listener)
	{
		return connection.removeListener(someClass, listener);
	}
	
	/**
	 * Stops any recording in progress and kills the connection thread.
	 */
	public void kill() throws IOException{
		// The recorder is stopped and the stream end written before the connection is killed, so
		// the peer is told the stream has ended while the connection can still send.
		if (this.isRecording()){
			micRecorder.StopRecording();
			stopSendingAudio();
		}
		connection.kill();
	}
	/**
	 * Returns whether or not the microphone is recording.
	 * @return
	 */
	public boolean isRecording(){
		// False before the first successful send reply, because micRecorder is created lazily
		// there.
		return micRecorder != null && micRecorder.isRecording();
	}
	
	/**
	 * Call this for disconnecting from the server.
	 */
	public void disconnect() throws IOException{
		// Only closes I/O; the helper, its listeners and the singleton stay in place, so connect()
		// can reopen with the same settings.
		connection.closeIO();
	}
	/**
	 * Call this to force a connection retry, if the connection has disconnected.
	 * Convenience method so the application doesn't have to be killed.
	 */
	public void connect() {
		connection.forceConnect();
	}

	/**
	 * Changes the connection (default values).
	 */
	public void connect(String serverIP, int serverPort, String username, String password){
		connection.forceConnect(serverIP, serverPort, username, password);
	}


	public String getIP(){
		return connection.getIP();
	}
    public int getPort(){
    	return connection.getPort();
    }
    public String getUsername(){
		return connection.getUsername();
	}
    public String getPassword(){
		return connection.getPassword();
	}

    /**
     * Reflects the I/O state only; use loggedIn() to know whether the server also accepted the
     * credentials.
     */
    public boolean isConnected(){
    	return connection.isIORunning();
    }
    public int getRequestedSampleRate(){
    	return audioSampleRate;
    }
    /**
	 * Log into the server.
	 */
	public void login(String strUser, String strpass){
		// The reply arrives asynchronously at LoginReplyListener, so loggedIn() stays false until
		// that packet has been processed.
		CompletePacket packet = PacketHelper.constructLoginRequest(strUser, strpass);
		connection.writePacket(packet);
	}
	public boolean loggedIn(){
		// All three must hold. A failed login still sets user, so user != null alone does not show
		// success.
		return connection.isIORunning() && this.user != null && this.loggedin;
	}

	/**
	 * The packet is written immediately; any acknowledgement comes back as separate packets that
	 * this class does not track.
	 */
	public void sendTextMessage(User user, String text){
		CompletePacket packet = PacketHelper.constructSendTextMessage(user, text);
		connection.writePacket(packet);
	}

	/**
	 * Only requests the change; the local txLevel setting changes when TXPowerStateListener sees
	 * the radio's PowerStateMsg.
	 */
	public void sendPowerState(boolean txHighOrLow){
		CompletePacket packet = PacketHelper.constructPowerStateMessage(txHighOrLow);
		connection.writePacket(packet);
	}
	public void sendRebootRadio(){
		CompletePacket packet = PacketHelper.constructRebootRadioMessage();
		connection.writePacket(packet);
	}
	/**
	 * As with the other send methods, the local current channel in RadioConstants is updated only
	 * when CurrentChannelZoneListener receives the radio's ChannelZoneStateMsg.
	 */
	public void sendChangeChannelMsg(char channelID, char zoneID){
		CompletePacket packet = PacketHelper.constructChangeChannelMsg(channelID, zoneID);
		connection.writePacket(packet);
	}
	public void sendScanState(boolean onOrOff){
		CompletePacket packet = PacketHelper.constructScanStateMessage(onOrOff);
		connection.writePacket(packet);
	}
	public void sendMonitorState(boolean onOrOff){
		CompletePacket packet = PacketHelper.constructMonitorStateMessage(onOrOff);
		connection.writePacket(packet);
	}

	public void setAttemptingLogin(boolean value){
		connection.setAttemptingLogin(value);
	}
	/**
	 * Outgoing audio processing.
	 */
	private class MicListener implements MicRecorderListener, Runnable{
		/**
		 * Built with the bit depth of the stream format; every queued block goes through this
		 * encoder before being sent.
		 */
		private ICodec codec;

		/**
		 * Opens samples.dat before starting the thread. A failure there is only logged, leaving
		 * output null, and the daemon thread starts anyway, so it does not keep the process alive.
		 */
		public MicListener(ICodec codec){
			try{
				file.createNewFile();
				output = new FileOutputStream(file);
			}catch (Exception e){
				Log.e(TAG, "Failed to create output to " + file + " " + e);
				e.printStackTrace();
			}
			this.codec = codec;
			this.lock = new Object();
			this.buffer = new PriorityQueue<RecordingSample>();
			this.active = false;
			this.thread = new Thread(this);
			this.thread.setDaemon(true);
			this.thread.start();
		}
		
		/**
		 * Clears the flag and wakes the thread. It then waits at most 1 second for the thread to
		 * finish, so stop() can return while the thread is still running, and closes samples.dat.
		 */
		public void stop(){
			active = false;
			synchronized(lock){
				lock.notifyAll();
			}

			try{
				thread.join(1000);
				if (output != null) output.close();
			}catch (InterruptedException | IOException e){
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Receives encoded bytes only from flush(); closed by stop().
		 */
		FileOutputStream output;
		
		File file = new File(Environment.getExternalStorageDirectory(), "samples.dat");
		/**
		 * Guards buffer and wakes the encoding thread; onReadPerformed, flush and run all hold it
		 * while touching the queue.
		 */
		private Object lock;
		/**
		 * Ordered by RecordingSample.compareTo, so blocks are polled by buffer index rather than
		 * by arrival time.
		 */
		private PriorityQueue<RecordingSample> buffer;
		/**
		 * Set true by run and false by stop or an interrupt; the loop in run re-checks it after
		 * every timed wait.
		 */
		private boolean active;
		private Thread thread;

		@Override
		/** 
		 * When the amount of samples we requested are read, queue them for encoding and sending.
		 */
		public void onReadPerformed(int bufferIndex, short[] buffer, int samples) {
			// The sample keeps the recorder's array as given, and the log line reports the array
			// length, which can be larger than the valid sample count.
			RecordingSample sample = new RecordingSample(bufferIndex, buffer, samples);
			Log.e(TAG, "Read audio sample, index=" + bufferIndex + ", # samples= " + (buffer.length));
			
			// notifyAll wakes run at once instead of after its 100 ms wait expires, which keeps
			// latency low between a read and the packet it produces.
			synchronized (lock){
				this.buffer.add(sample);
				this.lock.notifyAll();
			}
		}
		
		/**
		 * Drains the queue exactly as run does, on the caller's thread, and also appends each
		 * encoded block to samples.dat.
		 */
		public void flush(){
			synchronized (lock){
				while (buffer.isEmpty() == false){
					RecordingSample sample = buffer.poll();

					//Trim to valid number of samples!
                	final short[] tempbuf = new short[sample.validSamples];
    				// Only the first validSamples entries are real audio. For example, a 320-short
    				// buffer with 160 valid samples is encoded as 160 samples.
    				System.arraycopy(sample.buf, 0, tempbuf, 0, sample.validSamples);
                
    				//Encode
    				byte[] dst = codec.encode(tempbuf);
    	            // Each packet carries the shared audioID and the current idx, so the receiver
    	            // can order data from one stream.
    	            CompletePacket packet = PacketHelper.constructAudioData(audioID, idx, dst);
                
    				DebugLog.e(TAG, "Read performed[" + (int) idx + "], sending " + tempbuf.length + " samples, " + dst.length + "b encoded : " + this.buffer.size());
                
    				connection.writePacket(packet);

    				// A write failure is logged and does not stop the send loop, because the
    				// packet above has already been written.
    				try{
    					output.write(dst);
    					Log.e(TAG, "WROTE " + dst.length + " samples to " + this.file);
    				}catch (IOException e){
    					Log.e(TAG, "FAILED WRITING SAMPLES TO OUTPUT FILE.");
    					e.printStackTrace();
    				}

    				idx++;
				}
			}
		}
		
		@Override		
		/**
		 * Encode and send samples as they become available, or wait for more samples to become available.
		 */
		public void run(){
			// Set here on the new thread. If stop() runs before this line, it is overwritten to
			// true and the loop starts anyway.
			active = true;
			
			while (active){
				// The lock is held while encoding and writing, so onReadPerformed waits until the
				// queue is drained.
				synchronized (lock){
					while (this.buffer.isEmpty() == false){
						// poll takes the block with the lowest buffer index among those queued
						// now; a block queued later with a lower index is sent after those already
						// taken.
						RecordingSample sample = buffer.poll();

						
						//Trim to valid number of samples!
	                	final short[] tempbuf = new short[sample.validSamples];
	    				System.arraycopy(sample.buf, 0, tempbuf, 0, sample.validSamples);

	    				//Encode
	    				byte[] dst = codec.encode(tempbuf);
	    	            // Uses the outer idx, which sendAudio reset to 0 for the current stream.
	    	            CompletePacket packet = PacketHelper.constructAudioData(audioID, idx, dst);
	                
	    				DebugLog.e(TAG, "Read performed[" + (int) idx + "], sending " + tempbuf.length + " samples, " + dst.length + "b encoded : " + this.buffer.size());
	                
	    				connection.writePacket(packet);
	    				// Advanced once per packet after the write, so stream indices run 0, 1, 2
	    				// and so on.
	    				idx++;
					}

					try{
						// The timed wait releases the lock so the recorder can queue more blocks.
						// It wakes early on notifyAll, or after 100 ms so that active is checked
						// again.
						lock.wait(100);
					}catch (InterruptedException e){
						// An interrupt ends the loop, because the thread has no other way to learn
						// it should exit.
						DebugLog.e(TAG, "Interruped while waiting in MicListener.");
						active = false;
					}
				}
			}
		}
		
		/**
		 * Called through MicRecorderListener; it returns the rate from the last successful reply,
		 * or the default before any reply.
		 */
		@Override
		public int requestedSamplingRate(){
			return audioSampleRate;
		}
	}

	/**
	 * A block of recorded samples; lower buffer indices sort first, so blocks are encoded and sent
	 * in the order they were recorded.
	 */
	private class RecordingSample implements Comparable<RecordingSample>{
		/**
		 * Ordering key used by compareTo and therefore by the MicListener queue.
		 */
		int bufferIndex;
		short[] buf;
		/**
		 * Number of leading entries in buf that hold recorded audio; encoding copies only these.
		 */
		int validSamples;

		/**
		 * Builds an empty sample with index 0 and no buffer; set can fill it in later.
		 */
		public RecordingSample(){
			this(0, null, 0);
		}

		public RecordingSample(int bufferIndex, short[] buf, int samples){
			this.bufferIndex = bufferIndex;
			this.buf = buf;
			this.validSamples = samples;
		}

		public void set(int bufferIndex, short[] buf, int samples){
			this.bufferIndex = bufferIndex;
			this.buf = buf;
			this.validSamples = samples;
		}

		/**
		 * Returns -1 when other has the higher index, so queued indices 0, 1, 2 are polled as 0,
		 * 1, 2.
		 */
		@Override
		public int compareTo(RecordingSample other){
			// The sign of the difference becomes -1, 0 or 1. For example, indices 3 and 7 give −4,
			// which becomes −1, so 3 sorts first.
			int diff = bufferIndex - other.bufferIndex;
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
	}

	
	/**
	 * Stores the varargs array itself. Called with no arguments it stores an empty array, which
	 * the reply listener extends with StartRecordingRunnable.
	 */
	public void setTransmittingCallback(Runnable... callback){
		this.transmittingCallback = callback;
	}
	/**
	 * Safe to call before any recorder exists. The stream end is written in every case and carries
	 * the current audioID, so it ends whichever stream was requested last.
	 */
	public void stopSendingAudio(){
		DebugLog.e(TAG, "STOP SENDING AUDIO!");
		if (this.micRecorder != null)
			this.micRecorder.StopRecording();
		CompletePacket packet = PacketHelper.constructAudioStreamEnd(audioID);
		connection.writePacket(packet);
	}	

	/**
	 * Sends an audio transmission to a user.  This method begins the process of 
	 * requesting to send an audio transmission to that client.   The reply will be
	 * processed by the RequestToSendAudioReplyListener.
	 * @param recipient
	 * @return The ID of the audio stream (to be used for future canceling).
	 */
	public char sendAudio(User recipient, Runnable... transmitCallback)
	{
		setTransmittingCallback(transmitCallback);
		// Incremented before building the request, so the value returned equals the stream ID
		// carried in the request and in its reply. A char wraps from 65535 to 0.
		this.audioID.sourceStreamID++;
		char value = this.audioID.sourceStreamID;
		
		// Only asks permission to send. Recording starts in RequestToSendAudioReplyListener if the
		// reply has success set.
		CompletePacket packet = PacketHelper.constructRequestToSendAudio(recipient, Constants.MAC, audioID);
		Log.e(TAG, "Requesting to send audio...");
		connection.writePacket(packet);

		// Reset after the request is written so that the first data packet of this stream has
		// index 0.
		idx = 0;
		return value;
	}
	
	public void sendLongPress(short id){
		CompletePacket packet = PacketHelper.constructLongPress(id);
		connection.writePacket(packet);
	}
	public void sendShortPress(short id){
		CompletePacket packet = PacketHelper.constructShortPress(id);
		connection.writePacket(packet);
	}

    /**
     * Plays a sound on the local device for the user to adjust their volume.
     * @param context
     * @param onFinish
     */
    public static void playAdjustVolume(Context context, Runnable onFinish)
    {
        // Uses the same raw resource as the go-ahead beep, so the user hears at the volume they
        // will get before talking.
        playSound(context, R.raw.ptt, onFinish);
    }
    
	/**
	 * The reply listener passes its transmit callbacks plus StartRecordingRunnable here, so
	 * recording begins only after this sound completes.
	 */
	public static void playGoAheadBeep(Context context, Runnable... onFinish)
	{
		playSound(context, R.raw.ptt, onFinish);
	}
	/**
	 * Every failure is logged and swallowed, including when MediaPlayer.create returns null. In
	 * those cases onFinish never runs, so no recording would start from a go-ahead beep that
	 * failed to play.
	 */
	public static void playSound(Context context, int resid, /** A runnable to run when the sound is finished. **/ Runnable...onFinish)
	{
		try
		{			
			//Create the media player.
			MediaPlayer mp = MediaPlayer.create(context, resid);
			if (mp != null)
			{
				// Set before start so the whole sound plays on the music stream exactly once.
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setLooping(false);

				/**
				 * Create a completion listener which will do a callback when the sound is finished.
				 */
				MediaPlayer.OnCompletionListener completionListener = 
					new DefaultCompletionListener(new CompositeRunnable(onFinish));
				
				//Create a progress monitor to begin, monitor, and end based on completion listener signal.
				Thread thread = new Thread(new MediaPlayerProgressMonitor(mp, completionListener));
				thread.setDaemon(true);
				
				//Start the sound.
				mp.start();
				
				// Started after mp.start so the monitor watches a player that is already playing.
				thread.start();
			}else{
				DebugLog.e(TAG, "Failed to create media player.");
			}
		}catch (Exception e){
			DebugLog.e(TAG, "Exception running media player : " + e.getMessage());
		}
	}	
	/** Plays a bonk sound indicating that what you requested failed. */
	public static void playErrorBonk(Context context, Runnable onFinish){
		// The error path calls this with null, which reaches playSound as a single-element null
		// runnable array.
		playSound(context, R.raw.errorhonk, onFinish);
	}
	
	/**
	 * Queues the outgoing audio stream with this streamID to be canceled
	 * when the reply to its send request arrives.
	 * @param streamID - ID of stream to cancel.
	 */
	public void cancelStream(char streamID){
		// Two checks read the queue. If the send reply has not arrived yet, the reply listener
		// finds the ID; if the beep is already playing, StartRecordingRunnable finds it and skips
		// recording.
		synchronized (this.canceledStreams){
			canceledStreams.add(streamID);
		}
	}
	

	/**
	 * This user requested to send us an audio stream.
	 */
	private class RequestToSendAudioListener implements PacketListener{
		
		/**
		 * Accepts every incoming request without checking it and replies on the same connection,
		 * echoing the caller's audio direction and ID.
		 */
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				DebugLog.e(TAG, "\tReceived request to send audio, replying...");
				RequestToSendAudio packet = (RequestToSendAudio)event.getPacket();
				
				RequestToSendAudioReply reply = new RequestToSendAudioReply();
				reply.success = true;
				// Announces the recorder's default rate, narrowed to a char, as the rate this side
				// expects.
				reply.sampleRate = (char) MicRecorder.DefaultSamplingRate;
				reply.audioDir = packet.audioDir;
				// The logged-in user from LoginReplyListener; before any login reply this field is
				// still null.
				reply.toUser = user;
				reply.audioID = packet.audioID;
				
				PacketHeader header = new PacketHeader();
				// The COMPACT_SERIALIZED flag marks the body for CompactSerializer, which uses the
				// type IDs registered in the static block.
				header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
				
				CompletePacket completePacket = new CompletePacket(header, reply);
				
				connection.writePacket(completePacket);
			}
		}
	}
	
	/**
	 * This user has sent us a reply back as to whether or not they can send audio
	 * to the server or not.
	 */
	private final class RequestToSendAudioReplyListener implements PacketListener{
		private final StartRecordingRunnable startRecordingRunnable;
		private final Context context;
		
		/**
		 * The one StartRecordingRunnable is reused for every reply this listener handles.
		 */
		public RequestToSendAudioReplyListener(Context context){
			this.context = context;
			this.startRecordingRunnable = new StartRecordingRunnable();
		}

		@Override
		public void receivedPacket(PacketEvent event){
			if (event.isConsumed() == false){
				RequestToSendAudioReply audioSendReply = (RequestToSendAudioReply)event.getPacket();
				DebugLog.e(TAG, "Received reply to audio request.");
				DebugLog.e(TAG, "Allowed to send audio? " + audioSendReply.success);
				DebugLog.e(TAG, "\tSample Rate: " + (int)audioSendReply.sampleRate);
				DebugLog.e(TAG, "\tDirection: " + audioSendReply.audioDir);
				DebugLog.e(TAG, "\tUser: " + audioSendReply.toUser);
				DebugLog.e(TAG, "\tAudioID: " + audioSendReply.audioID);
				
				// Becomes true only if this reply's stream ID was queued by cancelStream before
				// the reply arrived.
				boolean canceled = false;
				
				//Check to see if we were asked to cancel this.
				synchronized (canceledStreams){
					DebugLog.e(TAG, "\t# streams Queued to cancel=" + canceledStreams.size());
					
					// Empties the whole queue on every reply, checking each entry against this
					// reply. For example, a queue of [5, 7] with a reply for stream 7 removes both
					// and sets canceled.
					for (int count = 0; canceledStreams.size() > 0; count++){
						char c = canceledStreams.remove(0);
						DebugLog.e(TAG, "\t(" + count + ") Cancel stream: " + (int)c + " == " + 
								(int)audioSendReply.audioID.sourceStreamID + " original=" + (int)audioID.sourceStreamID);
						
						if (c == audioSendReply.audioID.sourceStreamID)
							canceled = true;
					}
				}
				
				//If all is good to go, then get our action on.
				if (audioSendReply.success){
					//Canceled means to stop processing this reply.
					if (canceled){
						// The peer has already granted the stream, so an explicit stream end is
						// sent. Consuming the event also stops later listeners from acting on it.
						stopSendingAudio();
						event.consume();
						event.destory(this);
					}else{
						// Adopts the granted rate before building the format, so AudioStreamBegin
						// and later MicListener rate requests use the server's value.
						audioSampleRate = audioSendReply.sampleRate;
						// OPENGSM compression matches the GSMCodec given to MicListener below, so
						// the data packets match the announced format.
						PCMAudioFormat format = new PCMAudioFormat((char)audioSampleRate, bitsPerSample, AudioFormatCompression.OPENGSM());
						//Send AudioStreamBegin
						CompletePacket audioStreamBegin = PacketHelper.constructAudioStreamBegin(Constants.MAC, format, audioID, 
								user, User.CreateUnknownId(), 0);
						// Sent before recording is even prepared, so the stream is announced
						// first, and the sender is the logged-in user.
						connection.writePacket(audioStreamBegin);
						
						// The recorder and listener are made once and reused for later streams.
						// Any older listener is stopped first so that two encoding threads do not
						// drain audio for the same recorder.
						if (micRecorder == null){
							DebugLog.e(TAG, "Attempting to create recorder...");
							micRecorder =  new MicRecorder();
							if (micListener != null)
								micListener.stop();
							micListener = new MicListener(new GSMCodec(format.bitsPerSample));
							micRecorder.SetListener(micListener);
						}
						
						//Start recording
						boolean recording = micRecorder.PrepareToRecord(MicRecorder.DefaultSamplingRate, MicRecorder.DefaultChannelConfig, MicRecorder.DefaultChannelEncoding);
						// When preparation fails, only a log line is written, and neither the beep
						// nor the transmit callbacks run.
						if (recording){
							DebugLog.e(TAG, "Prepared recorder, [" 
									+ (audioSampleRate) + "hz, " 
									+ 16 + " bit, " 
									+ "MONO" + "], " 
										+ "play GO-AHEAD with " + startRecordingRunnable + " completion listener");

							// transmittingCallback must already be set by sendAudio.
							// StartRecordingRunnable goes last, so the caller's callbacks run
							// before recording starts.
							Runnable[] runs = new Runnable[transmittingCallback.length + 1];
							System.arraycopy(transmittingCallback, 0, runs, 0, transmittingCallback.length);
							runs[runs.length - 1] = startRecordingRunnable;
							playGoAheadBeep(context, runs);
						}else
							Log.e(TAG, "Failed to create recorder!");
					}
				} else
					playErrorBonk(context, null);
			}
		}
	}
	
	/**
	 * Runnable for starting the recording once the go-ahead beep has finished.
	 */
	private final class StartRecordingRunnable implements Runnable{
		@Override
		public void run(){
			DebugLog.e(TAG, "\tCompleted playing GO_AHEAD beep, start recording!");
			// A stream cancelled during the beep (PTT released) is not recorded.
			synchronized (canceledStreams){
				// The cast makes this the remove(Object) overload. A bare char would widen to int
				// and select remove(int index) instead.
				if (canceledStreams.remove((Character) audioID.sourceStreamID)) return;
			}
			// Runs after the beep finishes, so the go-ahead sound is not captured in the outgoing
			// stream.
			micRecorder.StartRecording();
		}
	}
	
	/**
	 * Prepares the audio player for incoming audio streams.
	 */
	private class AudioStreamBeginListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				AudioStreamBegin packet = (AudioStreamBegin)event.getPacket();
				// The player is set up from the begin packet's stream ID and format before any
				// data packet for that stream arrives.
				boolean streamPrep = audioPlayer.prepareAudio(packet);
				
				DebugLog.e(TAG, "\tReceived audio stream begin, " + packet.aid + ", stream prepared= " + streamPrep);
				
				// Vibrates on every incoming stream begin when the Constants flag allows it,
				// whether or not the player was prepared.
				if (Constants.VIBRATE_ON_RX_CALL)
					vibrator.vibrate(Constants.VIBRATE_TIME_MS);
			}
		}
	}
	
	
	private class AudioStreamEndListener implements PacketListener
	{
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				AudioStreamEnd audioEndPacket = (AudioStreamEnd)event.getPacket();

				AudioID endID = audioEndPacket.aid;
				
				DebugLog.e(TAG, "Received End Stream, " + endID);
				// Only stops a stream the player reports as playing; an end for an unknown stream
				// is just logged.
				if (audioPlayer.isPlaying(endID))
				{
					DebugLog.e(TAG, "\tEnd of stream.");
					audioPlayer.stopStream(endID);
				}
			}
		}
	}
	/**
	 * This event occurs when the state of a user changes - if the user goes ONLINE or OFFLINE, 
	 * or changes location, or changes BUSY, this event will be fired. 
	 */
	private final class UserStatusChangeListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				// The status array either replaces the list or updates it incrementally, depending
				// on its length.
				UserStatusChangeMsg statusUpdate = (UserStatusChangeMsg)event.getPacket();
				
				synchronized (TurboViewHelper.this.contacts)
				{
					Log.e(TAG, "Received this many user updates: " + statusUpdate.status.length);
					
					//Remove all if the length is greater than 1.
					if (statusUpdate.status.length > 1)
					{
						// More than one entry is treated as a full list. For example, a 3-entry
						// update clears the map and leaves exactly those 3, while a 1-entry update
						// changes or adds just that contact.
						TurboViewHelper.this.contacts.clear();
					}
					
					//We're going to iterate over all of the updates in the local list.
					for (UserAvailabilityStruct update : statusUpdate.status)
					{
						if (update.user.name.equalsIgnoreCase("admin"))
						{
							Log.e(TAG, "\t\tAdmin status: " + update.userStatus);
						}
						// Existing Contact objects are updated in place, so contacts that callers
						// already hold see the new status.
						Contact c = TurboViewHelper.this.contacts.get(update.user.id);
						if (c == null)
						{
							c = new Contact();
							TurboViewHelper.this.contacts.put(update.user.id, c);
						}
						//Set up the contact.
						c.set(update.userStatus, update.lastUpdated, update.user, update.latitude, 
								update.longitude);
					}
				}
			}
		}
	}

	private final class AllChannelZoneNamesListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				ChannelZoneNameUpdateMsg zoneNameUpdate = (ChannelZoneNameUpdateMsg)event.getPacket();
				// Stores the zone names globally in RadioConstants rather than on this helper.
				RadioConstants.setZones(zoneNameUpdate.zones);
			}
		}
		}

		private final class CurrentChannelZoneListener implements PacketListener
		{
			@Override
			public void receivedPacket(PacketEvent event){
				if (event.isConsumed() == false){
					ChannelZoneStateMsg zoneStateMsg = (ChannelZoneStateMsg)event.getPacket();
					
					// The zone and channel IDs from the radio replace the current selection in
					// RadioConstants.
					RadioConstants.setCurrentChannel(zoneStateMsg.zoneID, zoneStateMsg.channelID);
				}
			}
		}

	/**
	 * Tracks users that become available on a PC.
	 */
	private final class PCUserAvailableListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				PCUserExAvailableMsg msg = (PCUserExAvailableMsg)event.getPacket();
				synchronized (TurboViewHelper.this.pcContacts)
				{
					// Each PC user is added or refreshed as AVAILABLE, using the login time as its
					// timestamp and 0, 0 as its position.
					for (PCUserEx pcUser : msg.users)
					{
						Contact c = TurboViewHelper.this.pcContacts.get(pcUser.id);
						if (c == null)
						{
							c = new Contact();
							TurboViewHelper.this.pcContacts.put(pcUser.id, c);
						}
						//Set the contact up.
						c.set(UserAvailabilityStatus.AVAILABLE(), pcUser.loginTime, pcUser, 0, 0);
					}
				}
			}
		}
	}
	/**
	 * Removes users that become unavailable on a PC.
	 */
	private final class PCUserUnavailableListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				PCUserExUnavailableMsg msg = (PCUserExUnavailableMsg)event.getPacket();
				synchronized (TurboViewHelper.this.pcContacts)
				{
					for (User user : msg.users)
					{
						// Removing an ID that is not in the map changes nothing, so duplicate
						// unavailable messages are harmless.
						TurboViewHelper.this.pcContacts.remove(user.id);
					}
				}
			}
		}
	}
	
	private final class RadioFirmwareListener implements PacketListener{
		@Override
		public void receivedPacket(PacketEvent evt){
			if (!evt.isConsumed()){
				RadioFirmwareVersMsg radMsg = (RadioFirmwareVersMsg) evt.getPacket();

				
				// Keeps only the text form of the firmware version.
				RadioConstants.VERSION = radMsg.version.toString();
			}
		}
	}

    private final class GatewayRadioIDListener implements PacketListener{
        @Override
        public void receivedPacket(PacketEvent packetEvent){
            if (!packetEvent.isConsumed()){
                GatewayRadioIDMsg gatewayMsg = (GatewayRadioIDMsg) packetEvent.getPacket();

                // Overwrites the global radio ID each time the gateway sends it.
                RadioConstants.RADIO_ID = gatewayMsg.radioID;
            }
        }
    }

	private final class GatewayNameListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent packetEvent)
		{
			if (!packetEvent.isConsumed()){
				GatewayNameMsg gatewayMsg = (GatewayNameMsg) packetEvent.getPacket();


                // Overwrites the global gateway name each time the gateway sends it.
                RadioConstants.GATEWAY_NAME = gatewayMsg.name;
            }
        }
    }
	
	/**
	 * This event fires when the radio changes the power state.
	 */
	private final class TXPowerStateListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				PowerStateMsg powerStateMsg = (PowerStateMsg)event.getPacket();
				// Only the HIGH level maps to ON; any other level reported by the radio maps to
				// OFF.
				RadioConstants.RadioSettings.txLevel = (RadioConstants.XCMP_PWR_LEVEL.HIGH == powerStateMsg.level ? RadioConstants.RadioSettings.State.ON : RadioConstants.RadioSettings.State.OFF);
			}
		}
	}
	
	/**
	 * This event fires when the monitor state is updated.
	 */
	private final class MonitorStateListener implements PacketListener
	{
		@Override
				/** Enable / Disable monitor. */
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				MonitorStateMsg monitorMsg = (MonitorStateMsg)event.getPacket();
				// The radio's enabled flag becomes the global permanent-monitoring setting.
				if (monitorMsg.enabled)
				{
					RadioConstants.RadioSettings.permanentMonitoring = RadioConstants.RadioSettings.State.ON;
				}
				else
				{
					RadioConstants.RadioSettings.permanentMonitoring = RadioConstants.RadioSettings.State.OFF;
				}
			}
		}
	}
	
	/**
	 * This event fires when the scan state is updated.
	 */
	private final class ScanStateListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				ScanStateMsg scanMsg = (ScanStateMsg)event.getPacket();
				// The radio's enabled flag becomes the global scanning setting.
				RadioConstants.RadioSettings.scanning = (scanMsg.enabled ? RadioConstants.RadioSettings.State.ON : RadioConstants.RadioSettings.State.OFF);
			}
		}
	}
	/**
	 * This event attempts to receive the audio stream data.
	 */
	private class AudioStreamDataListener implements PacketListener
	{
		@Override
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false){
				AudioStreamData audioData = (AudioStreamData)event.getPacket();
				AudioID aid = audioData.aid;
				
				// The packet index goes to the player with the data. The result is only logged, so
				// a rejected packet is dropped.
				boolean success = audioPlayer.playAudio(aid, audioData.data, audioData.idx);
				DebugLog.e(TAG, "\tReceived audio stream data["+ (int) audioData.idx + "]=" + 
						audioData.data.length + "b, mac="+ aid.sourceMAC + " queued to play? " + success + " (done.)");
			}
		}
		
		/**
		 * Gives the listener a fixed name in logs in place of the default object string.
		 */
		public String toString(){
			return "AUDIO DATA LISTENER!";
		}
	}
	private class LoginReplyListener implements PacketListener
	{
		public void receivedPacket(PacketEvent event)
		{
			if (event.isConsumed() == false)
			{
				LoginReplyMsg msg = (LoginReplyMsg)event.getPacket();
				
				// Set even when the login fails, so loggedIn() depends on the loggedin flag, not
				// on user being present.
				user = new User(msg.user);
				// Outgoing streams from now on carry this user's ID in their shared AudioID.
				audioID.sourceUserID = user.id;
				
				DebugLog.e(TAG, "Received login response...");
				DebugLog.e(TAG, "Response: " + msg.response);
				DebugLog.e(TAG, "Server version: " + msg.serverMajorVersion + "." + msg.serverMinorVersion + "." + msg.serverBuildVersion);
				DebugLog.e(TAG, "User: " + msg.user);
				
				// Reply values are compared by A_value, and both full and trial success count as
				// logged in.
				loggedin = (msg.response.A_value == LoginReply.SUCCESS().A_value|| 
						msg.response.A_value == LoginReply.SUCCESS_TRIAL().A_value);
				// Passes the result to the connection so its own state matches what loggedIn()
				// reports.
				connection.setLoggedIn(loggedin);
			}
		}
	}

    /**
     * This event fires when a text message history event is received.
     */
    private final class TextMessageHistoryListener implements PacketListener{
        @Override
        public void receivedPacket(PacketEvent event){
            if (event.isConsumed() == false){
            	TextHistoryEvent msg = (TextHistoryEvent) event.getPacket();
                // Stored in the shared RecentTextHistory before the optional vibration, so the
                // text is kept even when vibration is off.
                recentTextHistory.logTextMessage(msg);
            	if (Constants.VIBRATE_ON_TEXT)
                    vibrator.vibrate(Constants.VIBRATE_TIME_MS);
            }
        }
    }
}
