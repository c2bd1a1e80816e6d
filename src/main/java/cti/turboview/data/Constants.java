/*
 * Holds process-wide static state: fixed limits, client version numbers, the current server
 * address, port and credentials, and a random MAC made when the class loads. It also has helpers
 * for hex, MAC parsing, tick-count timestamps and Wi-Fi status. Many fields are non-final statics
 * that init and setConnectionParams overwrite, so readers see whatever was last stored. init must
 * run before APP_VERSION or APP_NAME reflect the installed package.
 */
package cti.turboview.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telrerel.cti.R;

import cti.turboview.android.audio.MicRecorder;
import cti.turboview.android.audio.TurboVuiAudioFormat;
import cti.turboview.util.ByteList;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

public final class Constants {
	private Constants() { }
	public static final String CRASH_UPLOAD_ADDR = "http://crash-reports.example/android/UploadStacktrace.php";
	public static int MAX_BUFFER_AUDIO_MS = 2500;
	public static final int LONG_PRESS = 1000;
	public static final int TEXT_MSG_LIMIT = 140;
	public static final int MAX_TEXTS = 100;
	public static final int MAX_SUPPORTED_MAJOR_VER = 5;
	public static final int MAX_SUPPORTED_MINOR_VER = 1;
	public static final int MAX_INACTIVE_STREAM_TIME_MS = 3000;
	public static final int CONNECT_TIMEOUT = 5000;
	public static final int PING_TIMEOUT_MS = 10000;
	/** The minimum build number supported (required) by this version of the client */
	public static final int MIN_SUPPORTED_BUILD_VER = 3;
	public static final int MIN_SUPPORTED_MAJOR_VER = 5;
	public static final int MIN_SUPPORTED_MINOR_VER = 0;
	public static final String MIN_SUPPORTED_BUILD = "5.0.3";
	public static final int THREAD_POOL_MAX = 3;
	public static final int TX_THREAD_POOL_MAX = 1;
	public static boolean VIBRATE_ON_RX_CALL = true;
	public static boolean VIBRATE_ON_TEXT = true;
	public static boolean EXIT_ON_BACK = true;
	public static int VIBRATE_TIME_MS = 1000;
	
	private static String USER = "";
	private static String PASS = "";
	private static boolean REMEMBER_VOLUME = true;
	private static boolean WARN_IF_VOLUME_LOW = true;
	
	private static int SERVER_PORT = 48222;
	public static String DEMO_GATEWAY = "203.0.113.10";
	private static String SERVER_IP = DEMO_GATEWAY;
	
	/**
	 * Static initializers run in textual order, so STR_MAC must stay above MAC; otherwise
	 * macToLong would receive null.
	 */
	public static String STR_MAC = getRandomMac();
	public static long MAC = macToLong(STR_MAC);
	
	public static boolean debugging = false;
	public static int CLIENT_MAJOR = 5;
	public static int CLIENT_MINOR = 1;
	public static int ANDROID_CLIENT_MAJOR = 1;
	public static int ANDROID_CLIENT_MINOR = 0;
	public static int ANDROID_CLIENT_BUILD = 1;
	/**
	 * Built from the defaults when the class loads; init replaces this and APP_NAME.
	 */
	public static String APP_VERSION = String.format("%d.%d.%d", ANDROID_CLIENT_MAJOR, ANDROID_CLIENT_MINOR, ANDROID_CLIENT_BUILD);
	public static String APP_NAME = "TurboVui Android " + APP_VERSION;
	public static int MS_TO_BUFFER = 1000;
	public static int SAMPLES_TO_BUFFER = 11025;
	public static TurboVuiAudioFormat DEFAULT_AUDIO_FORMAT = new TurboVuiAudioFormat(MicRecorder.DefaultSamplingRate, 16, AudioFormat.CHANNEL_CONFIGURATION_MONO);
	
	
	

	public static boolean isDebugBuild(Context context) throws PackageManager.NameNotFoundException {
	    PackageManager pm = context.getPackageManager();
	    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	    return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
	
	
	public static void init(Context c) {
		try {
			String app_ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			String appName = c.getResources().getString(R.string.app_name);
			// Splits on literal dots, e.g. "2.13.4" gives major 2, minor 1, build 4. A name with
			// fewer than three parts throws ArrayIndexOutOfBoundsException, which the catch below
			// does not handle. A non-digit first character yields -1.
			String[] data = app_ver.split("\\.");
			// Only the first digit of each version part is used
			ANDROID_CLIENT_MAJOR = Character.digit(data[0].charAt(0), 10);
			ANDROID_CLIENT_MINOR = Character.digit(data[1].charAt(0), 10);
			ANDROID_CLIENT_BUILD = Character.digit(data[2].charAt(0), 10);
			APP_VERSION = app_ver;
			APP_NAME = appName + " " + APP_VERSION;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void setConnectionParams(String ip, String username, String pass) {
		// Accepts "host" or "host:port". With "host:8080", SERVER_IP becomes "host" and
		// SERVER_PORT becomes 8080. A non-numeric port is ignored, and so is a missing one, so the
		// previous port stays in effect. Anything after a second colon is dropped.
		String[] strIP = ip.split(":");
		if (strIP.length > 1) {
			ip = strIP[0];
			String strPort = strIP[1];
			try {
				int port = Integer.parseInt(strPort);
				SERVER_PORT = port;
			} catch (Exception e) {
			}
		}
		SERVER_IP = ip;
		USER = username;
		PASS = pass;
	}
	
	public static final int getServerPort() {
		return SERVER_PORT;
	}
	
	public static String getUsername() {
		return USER;
	}
	
	public static String getServerIP() {
		return SERVER_IP;
	}
	
	public static String getPassword() {
		return PASS;
	}
	
	public static void printStackTraceString(Exception e, String tag) {
		Log.e(tag, e.toString());
		for (StackTraceElement ste : e.getStackTrace()) {
			Log.e(tag, ste.toString());
		}
	}
	
	static long macToLong(String macAddress) {
	    // Strips colons and turns each pair of hex digits into one byte, then reads the first
	    // eight bytes as a big-endian long. Fewer than 16 hex digits throws
	    // BufferUnderflowException.
	    macAddress = macAddress.replace(":", "");
	    int len = macAddress.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(macAddress.charAt(i), 16) << 4)
	                             + Character.digit(macAddress.charAt(i+1), 16));
	    }
	   
	    ByteBuffer buffer = ByteBuffer.wrap(data);
	    return buffer.getLong();
	}

	static String getRandomMac() {
		Random random = new Random();
		// nextInt plus Integer.MAX_VALUE lies between -1 and 4294967294, so the upper four bytes
		// are zero except at -1, where all eight bytes are FF.
		long mac = (random.nextInt() + (long) Integer.MAX_VALUE);
	    
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(mac);
		byte[] bytes = buffer.array();
		// Eight bytes give sixteen hex digits, written in pairs each followed by a colon, and the
		// substring drops the last colon. For mac = 255 the result is 00:00:00:00:00:00:00:FF.
		char[] hexCharAry = bytesToHex(bytes).toCharArray();
		
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < hexCharAry.length; i += 2) {
			builder.append(hexCharAry[i]);
			builder.append(hexCharAry[i+1]);
			builder.append(":");
		}
	    
		return builder.substring(0, builder.length()-1);
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking stops sign extension, so byte -1 becomes 255 and both nibbles index 15,
	        // giving "FF" instead of a negative index.
	        v = bytes[j] & 0xFF;
	        hexChars[j*2] = hexArray[v>>>4];
	        hexChars[j*2+1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static void Log(String tag, String msg) {
		// Writes at error level, but only while debugging is true.
		if (debugging) {
			Log.e(tag, msg);
		}
	}
	
	/**
	 * Treats the input as a .NET-style tick count, in 100-nanosecond units from the start of year
	 * 1.
	 */
	public static final Date convertCSharpTimestampToJava(long cSharpTimestamp) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	    c.set(Calendar.YEAR, 1);
	    c.set(Calendar.MONTH, Calendar.JANUARY);
	    // GregorianCalendar treats dates before its 1582 cutover as Julian, so this Julian day
	    // lines up with the first day of year 1 in the proleptic Gregorian count that ticks use.
	    c.set(Calendar.DATE, 3);
	    c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);
	    
	    // Negated, this is the positive millisecond gap between that instant and the Unix epoch.
	    // Subtracting it below moves the tick milliseconds onto the epoch, so a count of exactly
	    // that gap times 10000 gives Date(0).
	    long time = -c.getTime().getTime();

	    // Integer division drops sub-millisecond ticks, e.g. 25000 ticks become 2 ms.
	    long timePlusDateTime = cSharpTimestamp / 10000L;
	    
	    return new Date(timePlusDateTime - time);
	}
	
	public static int getNetworkID(Context context) {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getNetworkId();
	}
	
	public static boolean networkIsAvailable(Activity activity) {
		// WifiInfo reports -1 when no Wi-Fi network is joined, and only Wi-Fi is checked, so a
		// device on mobile data alone counts as unavailable.
		int id = getNetworkID(activity);
		// only available if we're on a network
		return (id != -1);
	}
	
	public static final String AndroidMac(Activity activity) {
	    WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInf = wifiMan.getConnectionInfo();
	    return wifiInf.getMacAddress();
	}
	
	/**
	 * If Windows macs, '-' is delineator, if unix macs, ':' is delineator
	 */
	public static long macToLong(String mac, String delineator) throws NullPointerException {
		if (mac == null) {
			throw new NullPointerException("MAC address cannot be null.");
		}
		
		ByteList list = new ByteList(ByteOrder.BIG_ENDIAN);
		
		/* MAC string format: 00-19-B9-FB-C4-D1 OR 00:19:B9:FB:C4:D1 */
		String[] ary = mac.split(delineator);
		
		// Logs the input at error level on every call, whatever the debugging flag says.
		Log.e("CONSTANTS", "MAC = " + mac);
		
		// split takes the delineator as a regular expression, and ':' and '-' have no special
		// meaning there. Each group is parsed as hex and narrowed to a byte, so "B9" stores -71,
		// and a non-hex group throws NumberFormatException.
		for (int i=0; i < ary.length; ++i) {
			int num = Integer.valueOf(ary[i], 16);
			list.addByte((byte)num);
		}
		
		return list.getLong(0);
	}
	
	/**
	 * Parses the mac address and returns a byte array representing the mac address.
	 * The delineator would be ':' or '-'
	 */
	public static byte[] parseMacAddress(String mac, String delineator) {
		String[] ary = mac.split(delineator);
		byte[] byteMac = new byte[ary.length];

		for (int i=0; i < ary.length; ++i) {
			// The array gets one byte per group, narrowed from hex, so "FB" becomes -5; a non-hex
			// group throws NumberFormatException.
			byteMac[i] = (byte) Integer.parseInt(ary[i], 16);
		}			

		return byteMac;
	}
	
	public static final String getStringMac() {
		 try {
	            // Looks up the interface bound to the local host address. It returns null when
	            // there is no interface, no hardware address, or the lookup throws.
	            InetAddress address = InetAddress.getLocalHost();
	            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
	            if (ni != null) {
	                byte mac[] = ni.getHardwareAddress();
	                if (mac != null) {
	                	String s = "";
	                	for (byte b : mac) {
	                		// Appends each byte as a signed decimal with no separator, so bytes
	                		// 0x00, 0x19, 0xB9 give "025-71".
	                		s += b;
	                	}
	                	return s;
	                } else {
	                    System.out.println("Address doesn't exist or is not " +
	                                        "accessible.");
	                }
	            } else {
	                System.out.println("Network Interface for the specified " +
	                                    "address is not found.");
	            }
	        } catch (UnknownHostException e) {
	            e.printStackTrace();
	        } catch (SocketException e) {
	            e.printStackTrace();
	        }
	        return null;
	}
	
	public static final long getMac() {
		try {
			InetAddress address = InetAddress.getLocalHost();
	        NetworkInterface ni = NetworkInterface.getByInetAddress(address);
	        if (ni != null) {
	            byte mac[] = ni.getHardwareAddress();
	            if (mac != null) {
	            	// Same lookup as getStringMac, but the bytes go into a little-endian list read
	            	// as one long. The method returns 0 on any failure.
	            	ByteList list = new ByteList(ByteOrder.LITTLE_ENDIAN);
	            	for (byte b : mac) {
	            		list.addByte(b);
	            	}

	            	return list.getLong(0);
	            } else {
	                System.out.println("Address doesn't exist or is not " +
	                                    "accessible.");
	            }
	        } else {
	            System.out.println("Network Interface for the specified " +
	                                "address is not found.");
	        }
	    } catch (UnknownHostException e) {
	        e.printStackTrace();
	    } catch (SocketException e) {
	        e.printStackTrace();
	    }
	    return 0;
}

	public static void setWarnIfVolumeLow(boolean warnIfVolumeLow) {
		// These two flags are process-wide statics that default to true, and nothing in this class
		// syncs them with the matching AppSettings fields.
		WARN_IF_VOLUME_LOW = warnIfVolumeLow;
	}
	
	public static boolean getWarnIfVolumeLow() {
		return WARN_IF_VOLUME_LOW;
	}
	
	public static void setRememberVolume(boolean rememberVolume) {
		REMEMBER_VOLUME = rememberVolume;
	}
	
	public static boolean rememberVolume() {
		return REMEMBER_VOLUME;
	}
}
