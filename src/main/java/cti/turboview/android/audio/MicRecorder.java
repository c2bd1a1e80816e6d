/*
 * Captures mono PCM from the microphone on its own thread and passes each buffer through a
 * one-thread pool to the listener, dropping samples to downsample when the listener asks for a
 * lower rate. Calls go in this order: SetListener, then PrepareToRecord (which builds the capture
 * runnable once and waits for any earlier capture thread), then StartRecording, then
 * StopRecording. The runnable's volatile stopped flag is shared by the caller, the capture thread
 * and the pool thread. Clearing it starts a session, and setting it ends the capture loop and
 * makes pending callbacks skip their buffer.
 */
package cti.turboview.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cti.turboview.util.DaemonThreadFactory;
import cti.turboview.util.DebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MicRecorder {
    private static final String TAG = "MicRecorder";

    public static final int DefaultSamplingRate = 11025;
    public static final int DefaultChannelEncoding = AudioFormat.ENCODING_PCM_16BIT;
    public static final int DefaultChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    /**
     * The capture runnable switches to this format when AudioRecord rejects the requested one.
     */
    public static final int SUPPORTED_SAMPLE_RATE = 44100;
    public static final int SUPPORTED_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int SUPPORTED_CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    /**
     * These are static, so all MicRecorder instances share them. The pool has a single thread, so
     * listener callbacks run one at a time in the order the buffers were read, and a slow listener
     * does not hold up the next read on the capture thread.
     */
    private static final ThreadGroup txThreadGroup = new ThreadGroup("TX_THREAD_GROUP");
    private static final ThreadFactory threadFactory = new DaemonThreadFactory(txThreadGroup, "ClientConnectionPool Thread", true);
    private static final ExecutorService txThreadPool = Executors.newFixedThreadPool(1, threadFactory);

    /**
     * This lock is taken only in PrepareToRecord; the other methods read and write audioRecord
     * without it.
     */
    private final Object lock;
    private Thread audioRecordThread;

    private AudioRecordRunnable audioRecord;

    /**
     * The listener must be set before StartRecording, because the callback task calls it without a
     * null check.
     */
    private MicRecorderListener listener;

    public MicRecorder() {
        listener = null;
        lock = new Object();
    }

    public void SetListener(MicRecorderListener listener) {
        this.listener = listener;
    }

    /**
     * When a capture thread exists but its session is stopped, this first waits up to one second
     * for that thread to end, and an interrupt ends the wait silently. The result itself only says
     * whether a runnable exists with stopped clear.
     */
    public boolean isRecording() {
        if (audioRecordThread != null) {
            if(audioRecord == null || 
                    (audioRecord != null && audioRecord.stopped)) {
                try {
                    DebugLog.e(TAG, "Waiting for audio thread to die.");
                    long time = System.currentTimeMillis();
                    audioRecordThread.join(1000);
                    time = System.currentTimeMillis() - time;
                    DebugLog.e(TAG, "Finished waiting on audio thread to exit, took: " + time + "ms");
                } catch (InterruptedException e) {
                }
            }
        }
        return audioRecord != null && audioRecord.isActive();
    }
    
    /**
     * Closes the recorder from the calling thread, and the capture loop then sees stopped and
     * exits. Before any PrepareToRecord this does nothing.
     */
    public void StopRecording() {
        if(audioRecord != null) {
            audioRecord.stop();
        }
    }
    
    /**
     * Returns false and changes nothing while the runnable is active. This includes a prepared
     * runnable that was never started, because its constructor leaves stopped clear. Otherwise the
     * runnable is created only on the first call, so later calls keep the first format and ignore
     * their arguments. A previous capture thread gets up to one second to exit before true is
     * returned.
     */
    public boolean PrepareToRecord(int samplingRate, int channelConfig, int channelEncoding) {
        synchronized (lock) {
        	if(audioRecord != null && audioRecord.isActive()) {
        		return false;
        	} else {
	            if(audioRecord == null) {
	                audioRecord = new AudioRecordRunnable(samplingRate, channelConfig,
	                        channelEncoding);
	            }
	            
	            if(audioRecordThread != null) {
	                try {
	                    audioRecordThread.join(1000);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }
	            return true;
        	}
        }
    }
    
    /**
     * Needs a prior successful PrepareToRecord, because audioRecord is dereferenced at once.
     * Stopped is cleared before the thread starts so its loop runs. Each call makes a new thread
     * that reuses the same runnable.
     */
    public void StartRecording() {
        audioRecord.stopped = false;
        
        audioRecordThread = new Thread(audioRecord);
        audioRecordThread.setDaemon(true);
        audioRecordThread.start();
        Log.e(TAG, "\t!!!STARTED RECORDING!!!");
    }
    
    /**
     * Body of the capture thread. One instance serves every session of its MicRecorder: the
     * AudioRecord is reopened in each run and released by close.
     */
    public class AudioRecordRunnable implements Runnable {
        private AudioRecord audioInput;
        private int sampleRate;
        private int channelConfig;
        private int encoding;
        /**
         * Numbers buffers for the listener. It is reset only in the constructor, so the numbering
         * continues across sessions.
         */
        private int recordedBufferCount;
        /**
         * Counts samples read in the current session; it is compared with elapsed time to spot
         * reads falling behind.
         */
        private int count;
        private long start;
        private short[] audioBuffer;
        private int bufferSize;
        private volatile boolean stopped;

        public AudioRecordRunnable(int samplingRate, int channelConfig, int channelEncoding) {
            this.sampleRate = samplingRate;
            this.channelConfig = channelConfig;
            this.encoding = channelEncoding;
            recordedBufferCount = 0;
            count = 0;
            start = 0L;

            //set up the minimum buffer size
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, this.channelConfig, encoding);
            // ERROR_BAD_VALUE, for example for a rate the device rejects, replaces all three
            // values with 44100 Hz, 16 bit, mono and asks again. Callbacks then carry 44100
            // instead of the requested rate. ERROR is only logged, and the error code stays in
            // bufferSize.
            if (bufferSize==AudioRecord.ERROR_BAD_VALUE) {
                DebugLog.e(TAG, "ctor: Fallback to known supported format: [44100hz, 16 bit, Mono]");
                encoding = SUPPORTED_ENCODING;
                this.channelConfig = SUPPORTED_CHANNEL_CONFIG;
                sampleRate = SUPPORTED_SAMPLE_RATE;
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, this.channelConfig, encoding);
                DebugLog.e(TAG, "ctor: Supported audio format min buffer size=" + bufferSize);
                if(bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    DebugLog.e(TAG, "Default audio format isn't supported");
                }
            } else if(bufferSize == AudioRecord.ERROR) {
                DebugLog.e(TAG, "ctor: Error getting min buffer size for MicRecorder.");
            } else {
                DebugLog.e(TAG, "ctor: min buffer size = " + bufferSize +
                                   " for [" + samplingRate + "hz, " + channelConfig + "bit, " + channelEncoding);
            }

            stopped = false;
        }

        /**
         * True from construction or StartRecording until close sets stopped.
         */
        public boolean isActive() {
            return !stopped;
        }

        @Override
        public void run() {
            // The recording thread itself gets the audio priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            count = 0;
            try {
                // The AudioRecord is created lazily with four times the minimum buffer size. Close
                // nulls it, so each session opens a fresh one. A failed initialisation is only
                // logged; startRecording then throws IllegalStateException into the catch below.
                if(audioInput == null) {
                    DebugLog.e(TAG, "MinBufferSize=" + bufferSize);
                    audioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding,
                            bufferSize * 4);
                    if (audioInput.getState() != AudioRecord.STATE_INITIALIZED) {
                        DebugLog.e(TAG, "Audio reader failed to initialize");
                    }
                }
                audioInput.startRecording();
                start = System.currentTimeMillis();
                DebugLog.e(TAG, "Start recording.");

                while (!stopped) {
                    // A new array is made for each read, because the previous one was handed to a
                    // pool task that may not have run yet. Reusing it would overwrite samples
                    // before the listener sees them.
                    audioBuffer = new short[bufferSize];
                    // If stopped is set before the read, ERROR_BAD_VALUE stays, the switch throws
                    // and the catch ends the session.
                    int shortsRead = AudioRecord.ERROR_BAD_VALUE;
                    if(audioInput != null && !stopped )
                        shortsRead = audioInput.read(audioBuffer, 0, bufferSize);
                    // Only these two codes throw; any other value, including zero, goes to the
                    // listener.
                    switch (shortsRead) {
                    case AudioRecord.ERROR_INVALID_OPERATION: {
                        throw new RuntimeException("AudioInput returned ERROR_INVALID_OPERATION");
                    }
                    case AudioRecord.ERROR_BAD_VALUE: {
                        throw new RuntimeException("AudioInput returned ERROR_BAD_VALUE");
                    }
                    default: {
                        count += shortsRead;
                        recordedBufferCount++;
                        txThreadPool.execute(new CallListenerRunnable(recordedBufferCount, audioBuffer, shortsRead, sampleRate));
                        
                        long t = System.currentTimeMillis() - start;
                        // This is the number of samples real time says should exist; for example,
                        // 2000 ms at 11025 Hz gives 22050. The log fires when count has not passed
                        // that number, meaning capture is at or behind real time.
                        int shouldhaveread = (int) ((t / 1000.0) * sampleRate);
                        
                        if(shouldhaveread >= count) 
                            DebugLog.e(TAG, t + "ms elapsed while recording, " +
                                count + " samples recorded, should have read=" + shouldhaveread);
                    }
                    }
                }
                stop();
            } catch (Throwable x) {
                Log.e(TAG, "Error reading voice audio", x);
                // Any failure, including the sentinel above, closes the recorder unless stopped is
                // already set.
                stop();
            }
        }
        
        /**
         * Sets stopped first so the capture loop exits. It then stops the AudioRecord, reads until
         * no samples remain (logging each leftover batch), releases it and nulls the field so the
         * next run opens a new one. An IllegalStateException from an uninitialised recorder is
         * logged and swallowed.
         */
        private void close() {
            try {
                stopped = true;
                if(audioInput != null) {
                    Log.e(TAG, "Trying to close recorder.");
                    audioInput.stop();
                    short[] audioBuf = new short[bufferSize];
                    int numRead;
                    
                    // drain whatever is left in the recorder before releasing it
                    while((numRead = audioInput.read(audioBuf, 0, audioBuf.length)) > 0) {
                        DebugLog.e(TAG, "Missed " + numRead + " samples.");
                    }
                    audioInput.release();
                    audioInput = null;
                    Log.e(TAG, "Recorder now closed.");
                }
            } catch(IllegalStateException x) {
                Log.e(TAG, "Exception closing recorder: " + x);
            }
        }
        
        /**
         * Skips close when stopped is already set.
         */
        public void stop() {
            if(!stopped) {
                close();
            }
        }
    }
    
    /**
     * Delivers one buffer to the listener on the pool thread.
     */
    private class CallListenerRunnable implements Runnable {
        private int shortsRead;
        private short[] audioBuffer;
        private int sampleRate;
        private int bufferIndex;
        
        public CallListenerRunnable(int bufferNumber, short[] buffer, int numShortsRead, int rate) {
            shortsRead = numShortsRead;
            audioBuffer = buffer;
            sampleRate = rate;
            bufferIndex = bufferNumber;
        }
        
        @Override
        public void run() {
            // This reads the live stopped flag at run time, so buffers whose task runs after
            // stopping are dropped.
            if(!audioRecord.stopped) {
                int requestedRate = listener.requestedSamplingRate();
                if(requestedRate == sampleRate) {
                    listener.onReadPerformed(bufferIndex, audioBuffer, shortsRead);
                }
                // Downsampling keeps every ratio-th sample with no filtering. For example,
                // 44100/11025 gives a ratio of 4, so 4096 shorts become 1024. A higher requested
                // rate throws on the pool thread, not to the caller of StartRecording.
                if(requestedRate < sampleRate) {
                    DebugLog.e(TAG, "Requested rate=" + requestedRate + ", sampleRate=" + sampleRate + ", downsampling.");
                    int conversionRatio = sampleRate/requestedRate;
                    short[] newBuf = new short[shortsRead/conversionRatio];
                    int newBufferIndex = 0;
                    for(int i = 0; i < shortsRead && newBufferIndex < newBuf.length; i+=conversionRatio) {
                        newBuf[newBufferIndex] = audioBuffer[i];
                        newBufferIndex++;
                    }
                    listener.onReadPerformed(bufferIndex, newBuf, newBuf.length);
                } else if(requestedRate > sampleRate) {
                    // we cant handle the case where we need to upsample at the moment.
                    throw new RuntimeException("Requested sample rate greater than supported sample rate. "
                            + "Cannot upsample, only downsample.");
                }
            }
        }
    }

}
