/*
 * Receives captured sample buffers and states the rate it wants them at.
 */
package cti.turboview.android.audio;

public interface MicRecorderListener {

    public void onReadPerformed(int index, short[] buffer, int size);
    public int requestedSamplingRate();
}
