package cti.turboview.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import cti.turboview.android.audio.TurboVuiAudioFormat;

/**
 * This class specifies audio utilities for Android.
 */
public class AudioUtil {

	/**
	 * Only static members, so no instances.
	 */
	private AudioUtil() {
		// This is a helper class, can't instantiate it
	}

	/**
	 * Attempts to get the current volume percentage.
	 *  
	 * @param context of application
	 * @return the current volume percentage of the device between 0 and 1
	 */
	private static double getVolumeMusicNormalized( Context context ) {
		final AudioManager audio = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		final int volumeCurrent = audio.getStreamVolume( AudioManager.STREAM_MUSIC );
		final int volumeMax = audio.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		return normalize( volumeCurrent, volumeMax );
	}

	/**
	 * Attempts to determine if the current volume is 0.
	 *  
	 * @param context of application
	 * @return if the current volume percentage of the device is zero
	 */
	public static boolean isVolumeLow( Context context ) {
		final double percentage = getVolumeMusicNormalized( context );

		// An exact compare works because 0 divided by a positive maximum is exactly 0.0. A maximum
		// of 0 gives NaN, so the result is false.
		return ( percentage == 0 );
	}

	/**
	 * Gets the current volume level of the music stream of the device represented as an integer. 0 represents the
	 * lowest volume.
	 *  
	 * @param context of application
	 * @return current volume level of the device
	 */
	public static int getVolumeMusicCurrent( Context context ) {
		AudioManager audio = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		return audio.getStreamVolume( AudioManager.STREAM_MUSIC );
	}

	/**
	 * This method attempts to set the device s volume to the desired volume level.
	 * 
	 * @param context of application
	 * @param volume level to set music stream of device (0 to Max volume)
	 */
	public static void setVolumeMusic( Context context, int volume ) {
		AudioManager audio = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		// Flags 0: the change is applied without showing volume UI. The volume should be in 0 to
		// getVolumeMusicMax.
		audio.setStreamVolume( AudioManager.STREAM_MUSIC, volume, 0 );
	}

	/**
	 * Pulls max music volume from music volume
	 * 
	 * @param context of application
	 * @return integer representing maximum volume level of the device
	 */
	public static int getVolumeMusicMax( Context context ) {
		AudioManager audio = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		return audio.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	}

	/**
	 * Normalizes the volume of the device into a ratio of current volume / max volume.
	 *
	 * @param currentVolume level of music of the phone
	 * @param maximumVolume of music stream on the phone
	 * @return ratio of current volume to maximum volume
	 */
	private static double normalize( int currentVolume, int maximumVolume ) {
		// The cast comes before the division so 7 / 15 gives about 0.467, not 0. A maximum of 0
		// yields NaN or Infinity, not an exception.
		return (double) currentVolume / maximumVolume;
	}

	/**
	 * Attempts to determine is the GSP format {@link TurboVuiAudioFormat} is supported by this device. This method will attempt to determine minimal
	 * buffer size and uses the result of that method to determine AudioFormat playback compabillity.
	 * 
	 * @param format <code>TurboVuiAudioFormat</code> to verify
	 * @return {@link AudioFormatResult#SUCCESS} if then playback format if supported, otherwise {@link AudioFormatResult#HARDWARE_QUERY_FAILED} if the hardware failed
	 * to query or {@link AudioFormatResult#UNSUPPORTED} if the hardware did not support this playback format.
	 */
	public static AudioFormatResult isAudioFormatSupportedPlayback( TurboVuiAudioFormat format ){
		// getMinBufferSize returns a buffer size, or ERROR_BAD_VALUE or ERROR. Any value other
		// than those two codes counts as SUCCESS.
		final int bufferSize = AudioTrack.getMinBufferSize( format.getSamplingRateHz(), format.getChannelConfig(), format.getEncoding() );

		if ( bufferSize == AudioTrack.ERROR_BAD_VALUE ) {
			return AudioFormatResult.UNSUPPORTED;
		}
		else if ( bufferSize == AudioTrack.ERROR ) {
			return AudioFormatResult.HARDWARE_QUERY_FAILED;
		}

		return AudioFormatResult.SUCCESS;
	}

	/**
	 * Attempts to determine is the GSP format {@link TurboVuiAudioFormat} is supported by this device for recording. This method will attempt to determine minimal
	 * buffer size and uses the result of that method to determine AudioFormat recording compabillity.
	 * 
	 * @param format <code>TurboVuiAudioFormat</code> to verify
	 * @return {@link AudioFormatResult#SUCCESS} if then recording format if supported, otherwise {@link AudioFormatResult#HARDWARE_QUERY_FAILED} if the hardware failed
	 * to query or {@link AudioFormatResult#UNSUPPORTED} if the hardware did not support this recording format.
	 * @throws IllegalArgumentException if sample rate does not work or does not match one of the output sample rates
	 */
	public static AudioFormatResult isAudioFormatSupportedRecording( TurboVuiAudioFormat format ) throws IllegalArgumentException {
		// Same mapping as the playback check, using AudioRecord's error codes.
		final int bufferSize = AudioRecord.getMinBufferSize( format.getSamplingRateHz(), format.getChannelConfig(), format.getEncoding() );

		if ( bufferSize == AudioRecord.ERROR_BAD_VALUE ) {
			return AudioFormatResult.UNSUPPORTED;
		}
		else if ( bufferSize == AudioRecord.ERROR ) {
			return AudioFormatResult.HARDWARE_QUERY_FAILED;
		}

		return AudioFormatResult.SUCCESS;
	}

	/**
	 * Enum specifying the result of
	 * {@link AudioUtil#isAudioFormatSupportedPlayback(TurboVuiAudioFormat)} and
	 * {@link AudioUtil#isAudioFormatSupportedRecording(TurboVuiAudioFormat)}.
	 */
	public enum AudioFormatResult{
		/**
		 * AndroidUtil.LogDeviceInfo maps each constant to a numeric code and throws on any other,
		 * so adding a constant means updating it there as well.
		 */
		UNSUPPORTED, HARDWARE_QUERY_FAILED, SUCCESS;
	}

	/**
	 * Queries the minimum recording buffer size for common sampling rates, encodings and
	 * channel configurations.
	 */
	public static final void testAudioFormatsSupported() {
		// 8 rates times 3 encodings times 3 channel settings gives 72 queries. The results are
		// discarded, so this only exercises the calls.
		final int[] sampleRates = { 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100 };
		final int[] encodingBits = { AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT };
		final int[] channelsType = { AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.CHANNEL_CONFIGURATION_STEREO };
		for( int i = 0; i < sampleRates.length; i++ ) {
			for( int j = 0; j < encodingBits.length; j++ ) {
				for( int k = 0; k < channelsType.length; k++ ) {
					final int sampleRate = sampleRates[i];
					final int encoding = encodingBits[j];
					final int channelConfig = channelsType[k];

					AudioRecord.getMinBufferSize( sampleRate, channelConfig, encoding );
				}
			}
		}
	}

}
