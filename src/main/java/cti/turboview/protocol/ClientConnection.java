/*
 * Keeps a TCP link to a server open and exchanges framed packets over it. A connection thread
 * first waits for forceConnect. It then checks about every 2.5 seconds and, whenever the input and
 * output workers are not running, opens a new socket, starts both workers, sends a login request
 * and reports the connection state to connection listeners. The input thread collects bytes, cuts
 * them into header-plus-body packets and passes each body to a one-thread pool, which decompresses
 * and deserializes it and calls the packet listeners registered for the object's exact class. The
 * output thread drains a bounded queue, stamps each packet with a sequence number, writes it, and
 * sends a ping when nothing has gone out for three seconds. Creating and tearing down the socket
 * and workers is serialized on ioCreationLock.
 */
package cti.turboview.protocol;

import android.util.Log;

import cti.turboview.data.Constants;
import cti.turboview.exception.InsufficientDataException;
import cti.turboview.exception.MagicNumberIncorrectException;
import cti.turboview.packet.AudioStreamData;
import cti.turboview.packet.CompletePacket;
import cti.turboview.packet.PacketHeader;
import cti.turboview.packet.PacketHelper;
import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.protocol.listeners.ConnectionEvent;
import cti.turboview.protocol.listeners.IConnectionListener;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;
import cti.turboview.serialization.CompactSerializer;
import cti.turboview.util.ByteList;
import cti.turboview.util.DaemonThreadFactory;
import cti.turboview.util.DebugLog;
import cti.turboview.util.GZIPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import protocol.packet.NullPacket;
import protocol.packet.Packet;

public class ClientConnection {
	private static final String TAG="ClientConnection";
	
	/**
	 * Runs every ParsePayloadRunnable. destroy shuts it down, after which execute throws
	 * RejectedExecutionException, and the input thread only logs that.
	 */
	private ExecutorService threadPool;
	private DaemonThreadFactory threadFactory;
	/**
	 * Group given to the factory that makes every thread of this connection; each thread name
	 * carries the factory's running count.
	 */
	private ThreadGroup threadGroup;
	
	/**
	 * Created once in the constructor and reused by both forceConnect overloads to drive
	 * reconnects and login retries.
	 */
	private ConnectionRunnable connectionRunnable;
	private Thread connectionThread;
	
	/**
	 * startIO replaces the input and output workers together and closeIO sets them to null.
	 * isIORunning and writePacket read them without ioCreationLock.
	 */
	private InputRunnable inputThreadRunnable;
	private Thread inputThread;
	private OutputRunnable outputThreadRunnable;
	private Thread outputThread;
	
	/**
	 * Replaced on each reconnect and set to null by closeIO. isClosed and socketIsConnected treat
	 * null as closed and disconnected.
	 */
	private Socket socket;
	private String ip;
	private int port;
	private String username,pass;
	
	/**
	 * Keyed by the exact runtime class of a deserialized object, because lookup uses getClass(),
	 * so listeners for a superclass get nothing. The map lock is taken before a list lock.
	 */
	private HashMap<Class<?>, List<PacketListener>> listenerHash;
	
	private boolean destroyed;
	
	private final Object ioCreationLock = new Object();
	
    private List<IConnectionListener> connectionListeners;
	
	/**
	 * Checks that the port is in 0..65535, stores the target and credentials, builds the thread
	 * machinery and starts the connection thread. That thread then blocks until forceConnect, so
	 * no socket is opened here.
	 */
	public ClientConnection(String ip, int port, String username, String pass) throws UnknownHostException, IOException {
		if (port < 0 || port > 65535)
			throw new IllegalArgumentException("Port number cannot be negative and must be less than \uffff");
		
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.pass = pass;
		

		listenerHash = new HashMap<Class<?>, List<PacketListener>>();
		// Copy-on-write: the connection thread fires events while the UI adds and removes listeners.
		connectionListeners = new java.util.concurrent.CopyOnWriteArrayList<IConnectionListener>();
		
		threadGroup = new ThreadGroup("Connection ThreadGroup");
		threadGroup.setDaemon(true);
		threadFactory = new DaemonThreadFactory(threadGroup, "ClientConnectionPool Thread", true);

		// One thread hands packets to the listeners in the order they arrived, so a stream's
		// begin is handled before its data and its data before its end.
		threadPool = Executors.newFixedThreadPool(1, threadFactory);
		
		connectionRunnable = new ConnectionRunnable();
		connectionThread = threadFactory.newThread(connectionRunnable);
		connectionThread.setName("ConnectionThread (count=" + threadFactory.getNumberThreadsCreated() + ")");
		connectionThread.start();
		
		destroyed = false;
	}
	
	public String getIP()
	{
	    return this.ip;
	}
	
	public int getPort()
	{
	    return this.port;
	}
	
	/**
	 * Stops the connection loop first so it cannot build a new socket, waits for it, then tears
	 * down the workers and the pool. A second call throws IOException.
	 */
	public void destroy() throws IOException {
		if (destroyed) {
			DebugLog.e(TAG, "IOException destroying connection: Connection was already destroyed.");
			throw new IOException("Connection was already destroyed!");
		}
		
		DebugLog.e(TAG, "Destroying connection.");
		
		connectionRunnable.close();
		
		try {
			// join gives up after 1000 ms. The interrupt then makes a thread still in lock.wait
			// leave through its InterruptedException branch.
			connectionThread.join(1000);
			connectionThread.interrupt();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		destroyed = true;
		closeIO();
		threadPool.shutdown();
	}

    public boolean removeConnectionListener(IConnectionListener listener)
    {
        return connectionListeners.remove(listener);
    }
    
    public void addConnectionListener(IConnectionListener listener)
    {
        connectionListeners.add(listener);
    }
    
    /**
     * Closing the workers first makes isIORunning false, so the loop's next pass connects to the
     * new address and logs in with the new credentials.
     */
    public void forceConnect(String ip, int port, String username, String pass)
    {
       try
       {
          closeIO();
       }
       catch(IOException e) 
       {
          Log.e(TAG, "Error closing IO: " + e);
       }
       
       this.ip = ip;
       this.port = port;
       this.username = username;
       this.pass = pass;
       
       this.connectionRunnable.startAttemptingReconnect();
    }
    
    public String getUsername()
    {
       return username;
    }
    
    public String getPassword()
    {
       return pass;
    }
    
    /**
     * Wakes the loop without changing the target; the first call releases the loop's initial wait.
     */
    public void forceConnect()
    {
       this.connectionRunnable.startAttemptingReconnect();
    }
    
	/**
	 * Called only from the connection loop while it holds its lock. An old socket and its workers
	 * are closed first. A refused or timed-out connect throws IOException, which the loop logs
	 * before trying again on its next pass. The caller ignores the boolean.
	 */
	private boolean reconnect() throws IOException {
		synchronized (ioCreationLock) {
			Log.e(TAG, "Creating new socket, attempt reconnect.");
			closeIO();
			
			socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(ip, port);
			socket.connect(address, Constants.CONNECT_TIMEOUT);
			
			return socket.isConnected();
		}
	}
	
	/**
	 * The list is created on the first registration for a class. Adding the same listener twice
	 * stores it twice, so it is called twice per packet.
	 */
	public void addListener(Class<?> someClass, PacketListener listener) {
		synchronized (listenerHash) {
			List<PacketListener> listeners = listenerHash.get(someClass);
			if (listeners == null) {
				listeners = new ArrayList<PacketListener>();
				listenerHash.put(someClass, listeners);
			}
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}
	
	/**
	 * Returns false when the class has no list or the listener is not in it. An emptied list stays
	 * in the map.
	 */
	public boolean removeListener(Class<?> someClass, PacketListener listener) {
		List<PacketListener> list;
		synchronized (listenerHash) {
			list = listenerHash.get(someClass);
		}
		if (list != null) {
			synchronized (list) {
				return list.remove(listener);
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return ip + "/" + port;
	}

	/**
	 * Needs the socket set by reconnect. The worker constructors open the socket streams and set
	 * the read timeout. When socket is null nothing starts and isIORunning stays false.
	 */
	private void startIO() throws IOException {
		synchronized (ioCreationLock) {
			if (socket != null) {
				outputThreadRunnable = new OutputRunnable();
				inputThreadRunnable = new InputRunnable();
				
				outputThread = threadFactory.newThread(outputThreadRunnable);
				outputThread.setName("OutputThread (count=" + threadFactory.getNumberThreadsCreated() + ")");
				inputThread = threadFactory.newThread(inputThreadRunnable);
				inputThread.setName("InputThread (count=" + threadFactory.getNumberThreadsCreated() + ")");
				
				outputThread.start();
				inputThread.start();
			}
		}
	}
	
	public boolean isClosed() {
		return socket == null || socket.isClosed();
	}
	
	/**
	 * A ping is a header with the PING flag and an empty body. The input loop here discards only
	 * the header bytes for such a packet and counts it as activity.
	 */
	public void sendPing() {
		if (socketIsConnected()) {
			PacketHeader header = new PacketHeader();
			header.setFlag(PacketDataFormat.PING, true);
			CompletePacket packet = new CompletePacket(header, new NullPacket());
			writePacket(packet);
		}
	}
	
	/**
	 * Dropped without notice when there is no output worker. queuePacket also drops it unless both
	 * workers are running.
	 */
	public void writePacket(CompletePacket packet) {
		if (outputThreadRunnable != null)
			outputThreadRunnable.queuePacket(packet);
	}
	
	/**
	 * May run on the input or output thread itself. That thread is not joined, since it would wait
	 * on itself, but only set to null. Every other worker gets up to 1 s to end and is then
	 * interrupted.
	 */
	public void closeIO() throws IOException {
		synchronized (ioCreationLock) {
			Thread currentThread = Thread.currentThread();
			DebugLog.e(TAG, "Socket="+socket+", Input="+inputThreadRunnable+", Output="+outputThreadRunnable);
			// Marking the session logged out makes the loop keep resending login requests after
			// the next reconnect until setLoggedIn(true).
			setLoggedIn(false);
			
			if (outputThreadRunnable != null) {
				DebugLog.e(TAG, "closing output.");
				outputThreadRunnable.close();
				outputThreadRunnable = null;
			}
			if (inputThreadRunnable != null) {
				DebugLog.e(TAG, "closing input.");
				inputThreadRunnable.close();
				inputThreadRunnable = null;
			}
			try {
				if (outputThread != null) {
					if (outputThread != currentThread) {
						outputThread.join(1000);
						if (outputThread.isAlive())
							outputThread.interrupt();
					}
					outputThread = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception killing Output thread: " + e);
			}
			try {
				if (inputThread != null) {
					if (inputThread != currentThread) {
						inputThread.join(1000);
						if (inputThread.isAlive())
							inputThread.interrupt();
					}
					inputThread = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception killing Input thread: " + e);
			}
			if (socket != null) {
				DebugLog.e(TAG, "closing socket.");
				socket.close();
				socket = null;
			}
		}
	}
	
	/**
	 * The owner calls this once the server accepts the login. true also sets attemptLogin back to
	 * true.
	 */
	public void setLoggedIn(boolean loggedIn) {
		connectionRunnable.setLoggedIn(loggedIn);
	}

	/**
	 * Unlike destroy, leaves the pool running and does not wait for the connection thread. The
	 * loop sees active false at its next check and exits.
	 */
	public void kill() throws IOException
	{
		closeIO();
		connectionRunnable.close();
	}

	/**
	 * Listeners run on the connection thread, so a slow listener delays the next reconnect check.
	 */
	private void fireConnectionEvent(ConnectionEvent e)
	{
	   for (IConnectionListener listener : this.connectionListeners)
	      listener.connectionEventOccurred(e);
	}
	
    /**
     * false before the first startIO and after closeIO. The connection loop takes false as its cue
     * to reconnect.
     */
    public boolean isIORunning()
    {
        return (outputThreadRunnable != null) && (inputThreadRunnable != null) && 
                (outputThreadRunnable.running && inputThreadRunnable.running);
    }
    
    public void setAttemptingLogin(boolean value)
    {
       this.connectionRunnable.setAttemptLogin(value);
    }
    
    /**
     * While paused, the loop skips reconnect and login but still fires a connection event on each
     * pass.
     */
    public void pauseAutoConnect(boolean value)
    {
       connectionRunnable.pauseAutoConnect(value);
    }
    
    public boolean socketIsConnected()
    {
        return socket != null ? socket.isConnected() : false;
    }
	
	private class ConnectionRunnable implements Runnable {
		private final Object lock = new Object(), loggedInLock = new Object();
		/**
		 * connectRequested is only ever set, so after the first request later calls just cut short
		 * the current wait between passes.
		 */
		private boolean active, loggedIn, attemptLogin, autoConnectPaused, connectRequested;
		private final static int CONNECT_SLEEP_TIME = 2500; 
		
		public ConnectionRunnable() {
			active = false;
			loggedIn = false;
			attemptLogin = true;
			autoConnectPaused = false;
		}
		
		public void pauseAutoConnect(boolean value)
		{
		   synchronized(lock)
		   {
		      this.autoConnectPaused = value;
		      lock.notifyAll();
		   }
		}
		
		public void setLoggedIn(boolean loggedIn) {
			DebugLog.e("DISPATCH", "Set logged in: " + loggedIn);
			synchronized (loggedInLock) {
				this.loggedIn = loggedIn;
				if (loggedIn)
					attemptLogin = true;
			}
			DebugLog.e("DISPATCH", "Setting logged in done.");
		}
		
		public void setAttemptLogin(boolean attemptToLogin) {
			synchronized (loggedInLock) {
				attemptLogin = attemptToLogin;
			}
		}
		
		public void startAttemptingReconnect() {
			synchronized (lock) { connectRequested = true; lock.notifyAll(); }
		}
		
		/**
		 * active is written outside the lock. notifyAll wakes either wait in run so the loop
		 * rechecks active at once.
		 */
		public void close() {
			active = false;
			synchronized (lock) { lock.notifyAll(); }
		}
		
		public void printStackTraceString(Exception e, String tag)
		{
			Log.e(tag, e.toString());
			for (StackTraceElement ste : e.getStackTrace())
				Log.e(tag, ste.toString());
		}
		
		@Override
		public void run() {
			active = true;
			boolean lastState = false;
			// The first attempt waits for forceConnect(), so that the owner's listeners are
			// registered before the gateway's replies arrive.
			synchronized (lock) {
				try {
					while (!connectRequested && active) lock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			// Each pass does three things. If not paused, it rebuilds the link when the workers
			// are not running, or resends the login when they run but the session is not logged
			// in. It then reports the state and waits up to CONNECT_SLEEP_TIME or until notified.
			while (active)
			{
				if (!this.autoConnectPaused)
				{
				   synchronized (lock) {
	                  Log.e(TAG, "IORunning="+isIORunning()+" socketConnected="+socketIsConnected());
	                  if (!isIORunning()) {
	                     Log.e(TAG, "Attempted reconnect.  lastState=" + lastState);
	                     
	                     try
	                     {
	                        reconnect();
	                        startIO();
	                           
	                        CompletePacket p = PacketHelper.constructLoginRequest(username, pass);
	                        writePacket(p);
	                     } 
	                     catch (IOException e) {
	                       printStackTraceString(e, TAG);
	                       Log.e(TAG, "IOException reconnecting client: " + e);
	                     }
	                  }
	                  else if (!loggedIn && attemptLogin)
	                  {
	                     DebugLog.e(TAG, "Attempt to login: user=" + username + " ip=" + ip +"/"+port);
	                     CompletePacket p = PacketHelper.constructLoginRequest(username, pass);
	       			  	 writePacket(p);
	                  }
				   }
				}

				boolean connectionState = socketIsConnected();
				// XOR is true only on a change. With lastState false and the socket now connected,
				// changed is true; on the next pass true ^ true gives false. Since lastState
				// starts false, the first connected pass reports a change.
				boolean hasStateChanged = lastState ^ connectionState;
				ConnectionEvent e = new ConnectionEvent(connectionState, hasStateChanged);
				fireConnectionEvent(e);
				
				lastState = connectionState;
				synchronized (lock) {
					try {
						lock.wait(CONNECT_SLEEP_TIME);
					} catch (InterruptedException e1) {
						active = false;
						return;
					}
				}
			}
		}
	}
	
	private class InputRunnable implements Runnable {
		private final static int SLEEP_TIME_MS = 100;
		private final static int TTL = Constants.PING_TIMEOUT_MS;
		private final static int tempBufferSize = 2048;
		private final BufferedInputStream istream;
		private final ByteList buffer;
		private final Object waitLock;
		private boolean running;
		/**
		 * Updated only when a whole packet or ping is taken off the buffer, not on every read, so
		 * a stream of partial data does not keep the link alive.
		 */
		private long lastTimeReadData=0;

		/**
		 * Built by startIO under ioCreationLock after reconnect, so socket is non-null. The read
		 * timeout makes blocked reads wake up for the TTL check.
		 */
		public InputRunnable() throws IOException {
			istream = new BufferedInputStream(socket.getInputStream());
			socket.setSoTimeout(Constants.PING_TIMEOUT_MS);
			buffer = new ByteList(ByteOrder.BIG_ENDIAN);
			waitLock = new Object();
			running = true;
		}
		
		public void close() {
			running = false;
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		}
		
        public boolean isRunning()
        {
            return running;
        }
		
		// Skips ahead two bytes at a time until the header magic number is at the front
		private void scanForMagicNumber()
		{
		    int index = 0;
		    while (index < buffer.size() - 1)
		    {
		      if (buffer.getChar(index) == PacketHeader.MAGIC_NUMBER)
		         break;
		      index+=2;
		    }
		    
		    buffer.discardBytes(index);
		}
		
		public boolean isTimedOut() {
			// Same test as the check in run, but with a strict greater-than.
			long elapsedTime = System.currentTimeMillis() - lastTimeReadData;
			Log.e(TAG, "InputRunnable.isTimedOut(), lastTimeRead="+elapsedTime);
			return (elapsedTime > TTL);
		}
		
		@Override
		public void run() {
			byte[] tempbuffer = new byte[tempBufferSize];
			PacketHeader header = null;
			lastTimeReadData = System.currentTimeMillis();
			while (running) {
				try {
					long elapsedTime = System.currentTimeMillis() - lastTimeReadData;
					// After TTL ms with no packet or ping, closeIO clears running on this worker,
					// so the loop ends and the connection loop reconnects on its next pass.
					if (elapsedTime >= TTL) {
						DebugLog.e(TAG, "Client timed out, did not receive data for ("+elapsedTime+">="+TTL+") ms");
						closeIO();
					} else {
					    // Blocks until data arrives or the socket timeout expires. A timeout lands
					    // in the SocketTimeoutException branch and the loop goes back to the TTL
					    // check.
					    int bytesRead = istream.read(tempbuffer, 0, tempBufferSize);
                        DebugLog.e(TAG,bytesRead+"b ready.");
						switch (bytesRead) {
						case -1:
							DebugLog.e(TAG, "Client input stream closed (read returned -1.)");
							closeIO();
							break;
						case 0:
							break;
						default:
							buffer.addRange(tempbuffer, 0, bytesRead);
							DebugLog.e(TAG, "\tReceived " + bytesRead + "b, buffersize = " + buffer.size());
							
							// 11 bytes is the size of a packet header
							while (buffer.size() >= PacketHeader.SIZE) {
								try{
								    // Reads the header from the front of the buffer without
								    // consuming it. Its bytes are discarded below only once the
								    // whole packet is present.
								    header = PacketHeader.createPacketHeader(buffer);
								}
								catch(MagicNumberIncorrectException e)
								{
								    Constants.printStackTraceString(e, TAG);
								    String temp = "";
								    for(int i = 0; i < buffer.size(); i++)
								        temp += buffer.getByte(i) + " ";
 								        
								    Log.e(TAG, temp);
								    scanForMagicNumber();
								    header = null; // the next pass reads the header at the new position
								}
								if (header != null) {
								    if (header.isFlagSet(PacketDataFormat.PING)) {
										buffer.discardBytes(PacketHeader.SIZE);
										lastTimeReadData = System.currentTimeMillis();
									} else if ((buffer.size() - PacketHeader.SIZE) < header.length) {
										break;
									} else {
										buffer.discardBytes(PacketHeader.SIZE);
										byte[] body = new byte[header.length];
										// Moves exactly the body out. Any bytes after it belong to
										// the next packet, and the while loop goes on with them.
										buffer.removeRange(body, header.length);
										lastTimeReadData = System.currentTimeMillis();
										
										try {
											threadPool.execute(new ParsePayloadRunnable(header, body));
										} catch (RejectedExecutionException e2) {
											Log.e(TAG, "ThreadPool rejected FirePacketRunnable.");
										}
									}
								}
							}
							break;
						}
					}
				} catch (java.net.SocketTimeoutException e) {
					// Nothing arrived for PING_TIMEOUT_MS: the TTL check above closes the link.
				} catch (java.io.IOException e) {
				   DebugLog.e(TAG, "IOException in input thread: " + e+", closing connection.");
					try {
						closeIO();
					} catch (IOException e1) {
					    Log.e(TAG, "IOException closing connection: "+e1);
					}
					e.printStackTrace();
				}
			}
			DebugLog.e(TAG, "Input thread exiting.");
		}
		
	}
	
	/**
	 * Decompresses the body when the header's COMPRESSED flag is set, then deserializes it
	 * little-endian. An object whose exact class has no listeners is dropped before the cast to
	 * Packet.
	 */
	private final class ParsePayloadRunnable implements Runnable {
		private byte[] body;
		private PacketHeader header;
		
		public ParsePayloadRunnable(PacketHeader header, byte[] body) {
			this.body = body;
			this.header = header;
		}
		
		@Override
		public void run() {
			try {
				if (header.isFlagSet(PacketDataFormat.COMPRESSED))
					body = GZIPUtil.gzipUncompressData(body);
				
				Packet p;
				Object obj = CompactSerializer.UnserializeClass(body, ByteOrder.LITTLE_ENDIAN);
				List<PacketListener> listeners;
				if (obj != null) {
					synchronized (listenerHash) {
						listeners = listenerHash.get(obj.getClass());
					}
					
					if (listeners != null) {
						p = (Packet)obj;
						
						// The list stays locked while listeners run, so adding or removing a
						// listener for this class on another thread waits until every listener
						// returns. Java monitors are reentrant, so a listener removing itself on
						// this thread does not block.
						synchronized (listeners) {
							PacketEvent e = new PacketEvent(p);
							long startTime = System.currentTimeMillis();
							
							// A copy, so a listener may remove itself or another while the packet is handed on.
							for (PacketListener l : new ArrayList<PacketListener>(listeners)) {
								l.receivedPacket(e);
							}
							
							if (p instanceof AudioStreamData)
								DebugLog.e(TAG, "Audio data event firing took: "+(System.currentTimeMillis()-startTime)+"ms");
						}
					}
				}
			} catch (InstantiationException e) {
				Log.e(TAG, "InstantiationException in input thread: " + e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				// Only this failure closes the connection; every other parse failure just logs and
				// drops the packet.
				Log.e(TAG, "IllegalAccessException in input thread: " + e + ", closing connection.");
				
				try { closeIO(); } catch (IOException e1) { Log.e(TAG, "IOException closing stream: " + e1); }
				
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "IOException unzipping body for packet: " + e);
				e.printStackTrace();
			} catch (SecurityException e) {
				Log.e(TAG, "Security exception parsing payload for packet: " + e);
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "Unrecognized field while parsing payload for packet: " + e);
			} catch (InsufficientDataException e) {
				Log.e(TAG, "Not enough data to parse object: " + e);
			}
		}
	}
	
	private class OutputRunnable implements Runnable {
		private final static int PING_RATE_MS = 3000;
		/**
		 * Holds at most 500 packets. add on a full queue throws IllegalStateException to the
		 * caller of queuePacket.
		 */
		private final LinkedBlockingQueue<CompletePacket> buffer;
		private final BufferedOutputStream ostream;
		private final Object waitLock;
		/**
		 * Longest idle wait in ms before the ping timer is checked again.
		 */
		private int pollingInterval = 500;
		private long timeSinceLastPacket = 0;
		/**
		 * char, so the sequence number wraps from 65535 to 0. It counts every packet taken from
		 * the queue, pings included.
		 */
		private char uid = 0;
		private boolean running;
		
		public OutputRunnable() throws IOException {
			uid = 0;
			buffer = new LinkedBlockingQueue<CompletePacket>(500);
			ostream = new BufferedOutputStream(socket.getOutputStream());
			waitLock = new Object();
			running = true;
		}
		
		public boolean isRunning()
		{
		    return running;
		}
		
		public void close() {
			running = false;
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		}
		
		public void queuePacket(CompletePacket obj) {
			// Packets are queued only while both workers run. Right after startIO this is true,
			// because each worker's constructor sets running.
			if(isIORunning()) {
				synchronized (buffer) {
					buffer.add(obj);
				}
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			}
		}
		
		@Override
		public void run() {
			byte[] ary;
			CompletePacket p;
			timeSinceLastPacket = System.currentTimeMillis();
			while (running) {
				while (!buffer.isEmpty()) {
					p = null;
					synchronized (buffer) {
						if (!buffer.isEmpty())
							p = buffer.poll();
					}
					if (p != null) {
						// Stamped before serialization so the number goes into the bytes. It
						// advances even if the write then fails.
						p.header.uid = uid;
						uid++;

						try {
							Log.e(TAG, "Writing " + p.packet);
							ary = p.getBytes(ByteOrder.LITTLE_ENDIAN);
							
							ostream.write(ary);
							ostream.flush();
						} catch (IOException e) {
							Log.e(TAG, "IOException writing packets, closing stream. Details: " + e);
							try { closeIO(); } catch (IOException e2) { Log.e(TAG, "IOException closing stream: " + e); }
						} catch (IllegalAccessException e) {
							Log.e(TAG, "IllegalAccessException getting bytes from packet: " + e);
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "IllegalArgumentException getting bytes from packet: " + e);
						} catch (SecurityException e) {
							Log.e(TAG, "Security manager does not support getting field info from objects: " + e);
						} catch (NoSuchFieldException e) {
							Log.e(TAG, "Unrecognized field while serializing " + (p == null ? "null" : p.packet.toString()) + ": " + e);
						}
						
						timeSinceLastPacket = System.currentTimeMillis();
					}
				}
				
				// sendPing only queues a packet, which the next pass drains. After a packet at
				// t=0, the thread waits in 500 ms steps until more than 3000 ms have passed, then
				// queues a ping.
				if (System.currentTimeMillis() - timeSinceLastPacket > PING_RATE_MS) {
					sendPing();
					timeSinceLastPacket = System.currentTimeMillis();
				} else {
					try {
						synchronized (waitLock) {
							waitLock.wait(pollingInterval);
						}
					} catch (InterruptedException e) {
						// closeIO interrupts a worker still alive after its 1 s join, and this
						// ends the loop.
						running = false;
					}
				}
			}
			DebugLog.e(TAG,"Output thread exiting.");
		}
	}
}
