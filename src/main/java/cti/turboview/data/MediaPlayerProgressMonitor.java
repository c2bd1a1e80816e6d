package cti.turboview.data;

import android.media.MediaPlayer;

import cti.turboview.util.DebugLog;

/**
 * Use for detecting when a MediaPlayer has finished playing. When the position is no longer advancing,
 * stop progress and fire onCompletion().
 *
 */
public class MediaPlayerProgressMonitor implements Runnable {
	
	public static final String TAG = "MediaPlayerProgressMonitor";
	
	private static final int pollingRateMS = 50;
	
	private final MediaPlayer mp;
	private final MediaPlayer.OnCompletionListener listener;
	private int lastPosMS;
	
	public MediaPlayerProgressMonitor(MediaPlayer player, MediaPlayer.OnCompletionListener listener) {
		mp = player;
		this.listener = listener;
		lastPosMS = -1;
	}

	/**
	 * Polls every 50 ms on the calling thread. The count is never reset, so the third
	 * non-advancing read in total ends the loop, about 150 ms at least. Interruption also ends the
	 * loop, and the listener still fires.
	 */
	@Override
	public void run() {
		int numTimesStopped = 0;
		
		while (mp != null) {
			int pos = mp.getCurrentPosition();
			
			if (lastPosMS >= pos) {
				// Only stop once the position has failed to advance several times
				numTimesStopped++;
				if (numTimesStopped > 2) {
					break;
				}
			}
			
			lastPosMS = pos;
			
			try {
				Thread.sleep(pollingRateMS);
			} 
			catch (InterruptedException e) {
				DebugLog.e(TAG, "Interrupted while monitoring MediaPlayer progress!");
				break;
			}
		}
		
		listener.onCompletion(mp);
	}
}
