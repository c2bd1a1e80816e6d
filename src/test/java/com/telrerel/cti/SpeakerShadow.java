package com.telrerel.cti;

import android.media.AudioTrack;

import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** The device's speaker: takes the 16-bit samples that the app writes to its AudioTracks. */
@Implements(AudioTrack.class)
public class SpeakerShadow extends ShadowAudioTrack {
	public static final CopyOnWriteArrayList<short[]> PLAYED = new CopyOnWriteArrayList<short[]>();
	/** The sample rate of the track that took each write. */
	public static final CopyOnWriteArrayList<Integer> RATES = new CopyOnWriteArrayList<Integer>();

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		short[] copy = new short[size];
		System.arraycopy(data, offset, copy, 0, size);
		PLAYED.add(copy);
		RATES.add(track.getSampleRate());
		return size;
	}
}
