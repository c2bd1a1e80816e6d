/*
 * Releases a finished MediaPlayer, then runs an optional callback; the player must not be touched
 * after release, including inside that callback.
 */
package cti.turboview.data;

import android.media.MediaPlayer;

public class DefaultCompletionListener implements MediaPlayer.OnCompletionListener {
	
	public Runnable onFinish;
	
	public DefaultCompletionListener(Runnable onFinish) {
		this.onFinish = onFinish;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		if (onFinish != null) {
			onFinish.run();
		}
	}

};
