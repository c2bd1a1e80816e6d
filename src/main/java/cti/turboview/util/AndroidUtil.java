package cti.turboview.util;

import android.app.Activity;
import android.media.AudioFormat;

import cti.turboview.android.audio.TurboVuiAudioFormat;
import cti.turboview.data.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static helpers for SDK level names, UTC date strings and a one-shot device report sent as an
 * HTTP GET. getModel is the only instance method.
 */
public class AndroidUtil {

	private static final HashMap<Integer, String> androidVersionNameMap = new HashMap<Integer, String>();
	private static final HashMap<Integer, String> androidVersionMap     = new HashMap<Integer, String>();

	private static final String                   DATEFORMAT            = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Both maps are keyed by the same level, so new versions must be added through here to keep a
	 * name and a version string for every key.
	 */
	private static final void addVersion( int versionAsInt, String versionName, String versionString ) {
		androidVersionNameMap.put( versionAsInt, versionName );
		androidVersionMap.put( versionAsInt, versionString );
	}

	static {
		addVersion( Version.BASE_INT, Version.BASE, "1.0" );
		addVersion( Version.BASE_1_1_INT, Version.BASE_1_1, "1.1" );
		addVersion( Version.CUPCAKE_INT, Version.CUPCAKE, "1.5" );
		// CUR_DEVELOPMENT_INT is 10000, outside the 1 to 13 run. Lookups are by key, so the order
		// of these calls does not matter.
		addVersion( Version.CUR_DEVELOPMENT_INT, Version.CUR_DEVELOPMENT, "CURRENT_DEVELOPMENT" );
		addVersion( Version.DONUT_INT, Version.DONUT, "1.6" );
		addVersion( Version.ECLAIR_INT, Version.ECLAIR, "2.0" );
		addVersion( Version.ECLAIR_0_1_INT, Version.ECLAIR_0_1, "2.0.1" );
		addVersion( Version.ECLAIR_MR1_INT, Version.ECLAIR_MR1, "2.1" );
		addVersion( Version.FROYO_INT, Version.FROYO, "2.2" );
		addVersion( Version.GINGERBREAD_INT, Version.GINGERBREAD, "2.3" );
		addVersion( Version.GINGERBREAD_MR1_INT, Version.GINGERBREAD_MR1, "2.3.3" );
		addVersion( Version.HONEYCOMB_INT, Version.HONEYCOMB, "3.0" );
		addVersion( Version.HONEYCOMB_MR1_INT, Version.HONEYCOMB_MR1, "3.1" );
		addVersion( Version.HONEYCOMB_MR2_INT, Version.HONEYCOMB_MR2, "3.2" );
	}

	public static final class Version {
		public static final int    BASE_INT             = 1;
		public static final int    BASE_1_1_INT         = 2;
		public static final int    CUPCAKE_INT          = 3;
		public static final int    CUR_DEVELOPMENT_INT  = 10000;
		public static final int    DONUT_INT            = 4;
		public static final int    ECLAIR_INT           = 5;
		public static final int    ECLAIR_0_1_INT       = 6;
		public static final int    ECLAIR_MR1_INT       = 7;
		public static final int    FROYO_INT            = 8;
		public static final int    GINGERBREAD_INT      = 9;
		public static final int    GINGERBREAD_MR1_INT  = 10;
		public static final int    HONEYCOMB_INT        = 11;
		public static final int    HONEYCOMB_MR1_INT    = 12;
		public static final int    HONEYCOMB_MR2_INT    = 13;

		public static final String BASE                 = "BASE";
		public static final String BASE_1_1             = "BASE_1_1";
		public static final String CUPCAKE              = "CUPCAKE";
		public static final String CUR_DEVELOPMENT      = "CUR_DEVELOPMENT";
		public static final String DONUT                = "DONUT";
		public static final String ECLAIR               = "ECLAIR";
		public static final String ECLAIR_0_1           = "ECLAIR_0_1";
		public static final String ECLAIR_MR1           = "ECLAIR_MR1";
		public static final String FROYO                = "FROYO";
		public static final String GINGERBREAD          = "GINGERBREAD";
		public static final String GINGERBREAD_MR1      = "GINGERBREAD_MR1";
		public static final String HONEYCOMB            = "HONEYCOMB";
		public static final String HONEYCOMB_MR1        = "HONEYCOMB_MR1";
		public static final String HONEYCOMB_MR2        = "HONEYCOMB_MR2";

		public static final String UNKNOWN              = "UNKNOWN";
	}

	/**
	 * Returns a Version name, or Version.UNKNOWN when the SDK string is not a number or the level
	 * is not mapped. Any exception is caught here.
	 */
	public static String GetSDKName() {
		String name;
		try {
			int version = Integer.parseInt( android.os.Build.VERSION.SDK );
			name = androidVersionNameMap.get( version );
			if ( name == null ) {
				name = Version.UNKNOWN;
			}
		}
		catch( Exception e ) {
			name = Version.UNKNOWN;
		}
		return name;
	}

	/**
	 * Unlike GetSDKName, an unlisted level keeps its number, e.g. level 14 gives "UNKNOWN_14". A
	 * non-numeric SDK string is returned as it is, not as UNKNOWN.
	 */
	public static String GetSDKVersion() {
		String sdk;

		try {
			final int version = Integer.parseInt( android.os.Build.VERSION.SDK );
			sdk = androidVersionMap.get( version );
			if ( sdk == null ) {
				sdk = Version.UNKNOWN + "_" + version;
			}
		}
		catch( NumberFormatException e ) {
			sdk = android.os.Build.VERSION.SDK;
		}

		return sdk;
	}

	/**
	 * Get the device model
	 */
	public String getModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * Helper method for generating {@link TurboVuiAudioFormat} array out of integer length
	 * of elements given. All {@link TurboVuiAudioFormat} share the same fixed remaining
	 * format parameters.
	 * 
	 * @param rates TurboVuiAudioFormat is generated for each sampling rate given in this argument
	 * as the sampling rate.
	 * @return sequential TurboVuiAudioFormat array
	 */
	private static TurboVuiAudioFormat[] getFormats(int... rates) {
		TurboVuiAudioFormat[] format = new TurboVuiAudioFormat[rates.length];
		for( int i = 0; i < rates.length; i++ ) {
			// Every format shares the fixed constructor arguments 16 and 2. Only the sampling rate
			// differs.
			format[i] = new TurboVuiAudioFormat( rates[i], 16, AudioFormat.CHANNEL_CONFIGURATION_MONO );
		}
		return format;
	}

	/**
	 * Get the current date and time in UTC with default format "yyyy-MM-dd HH:mm:ss"
	 * 
	 * @see #GetUTCdatetimeAsString(String)
	 * @return <code>Date</code>
	 */
	public static Date GetUTCdatetimeAsDate() {
		// The value goes through the string form, so milliseconds are always dropped.
		return StringDateToDate( GetUTCdatetimeAsString() );
	}

	/**
	 * Gets the current date and time in UTC String format with default format "yyyy-MM-dd HH:mm:ss"
	 * 
	 * @see #GetUTCdatetimeAsString(String)
	 * @return <code>String</code> the current date and time in UTC
	 */
	public static String GetUTCdatetimeAsString() {
		return GetUTCdatetimeAsString( DATEFORMAT );
	}

	/**
	 * Gets the current date and time in UTC String format
	 * 
	 * @param format of date and time in String format
	 * @return <code>String</code> the current date and time in UTC
	 */
	public static String GetUTCdatetimeAsString( String format ) {
		// A new SimpleDateFormat is made on each call because SimpleDateFormat is not thread-safe.
		// An invalid pattern throws IllegalArgumentException.
		final SimpleDateFormat sdf = new SimpleDateFormat( format );
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return sdf.format( new Date() );
	}

	/**
	 * This method converts a date String to a Date object with format "yyyy-MM-dd HH:mm:ss"
	 * 
	 * @param s the date in String format
	 * @return a <code>Date</code> equivalent to the String
	 */
	public static Date StringDateToDate( String s ) {
		// Returns null, after printing the stack trace, when the start of s does not match
		// DATEFORMAT.
		Date dateToReturn = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat( DATEFORMAT );
		// The app's date strings are UTC (GetUTCdatetimeAsString).
		dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

		try {
			dateToReturn = dateFormat.parse( s );
		}
		catch( ParseException e ) {
			e.printStackTrace();
		}
		return dateToReturn;
	}

	/**
	 * This method sends device info to a web logger, this requires Constans.AndroidMac()
	 * to send the MAC information to be associated with each phone.
	 * 
	 * @param context <code>Activity</code> used to query the MAC address
	 */
	public static void LogDeviceInfo( Activity context ) throws IOException {
		// Device specific information
		final String SDK = GetSDKVersion();
		final String SDKName = GetSDKName();

		// Get MAC address of the device
		String MAC = Constants.AndroidMac( context );
		// A literal "null" string counts as missing too. The replacement suffix is random in 0 to
		// 999999, so the same device can report a different id on each call.
		if( ( MAC == null ) || ( MAC.equalsIgnoreCase( "null" ) ) ) {
			MAC = "UNKOWN" + (int) ( Math.random() * 1000000 );
		}

		// Determine common audio sampling rates supported for recording and playback 
		final TurboVuiAudioFormat[] formats = getFormats( 44100, 32000, 24000, 22050, 12000, 11025, 8000 );
		String recording = "";
		String playback = "";

		for( int i = 0; i < formats.length; i++ ) {
			recording += "&";
			playback += "&";

			AudioUtil.AudioFormatResult result = AudioUtil.isAudioFormatSupportedRecording( formats[i] );
			// Codes sent to the server: 1 supported, 0 unsupported, 2 hardware query failed. Any
			// other AudioFormatResult throws, so a new constant must be handled in both chains
			// below. Example fragment: "&r44100=1".
			int supported = 0;
			if ( result == AudioUtil.AudioFormatResult.HARDWARE_QUERY_FAILED ) {
				supported = 2;
			}
			else if ( result == AudioUtil.AudioFormatResult.SUCCESS ) {
				supported = 1;
			}
			else if ( result == AudioUtil.AudioFormatResult.UNSUPPORTED ) {
				supported = 0;
			}
			else {
				throw new IllegalArgumentException( "New case for AudioFormat: handle here." );
			}
			recording += "r" + formats[i].getSamplingRateHz() + "=" + supported;

			result = AudioUtil.isAudioFormatSupportedPlayback( formats[i] );
			supported = 0;
			if ( result == AudioUtil.AudioFormatResult.HARDWARE_QUERY_FAILED ) {
				supported = 2;
			}
			else if ( result == AudioUtil.AudioFormatResult.SUCCESS ) {
				supported = 1;
			}
			else if ( result == AudioUtil.AudioFormatResult.UNSUPPORTED ) {
				supported = 0;
			}
			else {
				throw new IllegalArgumentException( "New case for AudioFormat: handle here." );
			}
			playback += "p" + formats[i].getSamplingRateHz() + "=" + supported;
		}

		// Perform Log to server
		final String URL = "http://devicelog.example/android/AndroidLogger.php?" + 
				String.format( "%s=%s&%s=%s&%s=%s", "SDK", SDK, "SDKName", SDKName, "MAC", MAC ) +
				recording + playback;

		DebugLog.e( "AndroidUtil", "Sending web request to " + "http://devicelog.example/android/AndroidLogger.php?" );
		DebugLog.e( "AndroidUtil", String.format( "%s=%s&%s=%s&%s=%s", "SDK", SDK, "SDKName", SDKName, "MAC", MAC ) );
		DebugLog.e( "AndroidUtil", recording );
		DebugLog.e( "AndroidUtil", playback );
		

	    // Blocks the calling thread until the server answers or the request fails.
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpResponse response = httpclient.execute( new HttpGet( URL ) );

	    StatusLine statusLine = response.getStatusLine();
	    // Only 200 counts as success. On any other status the content stream is closed before
	    // throwing, and the IOException carries the reason phrase.
	    if ( statusLine.getStatusCode() == HttpStatus.SC_OK ) {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        response.getEntity().writeTo( out );
	        out.close();
	        // Decoded with the platform default charset.
	        String responseString = out.toString();
	        DebugLog.e( "AndroidUtil", responseString );
	    } else {
	        //Closes the connection.
	        response.getEntity().getContent().close();
	        throw new IOException( statusLine.getReasonPhrase() );
	    }
	}

}
