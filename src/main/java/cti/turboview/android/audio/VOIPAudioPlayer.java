/*
 * Plays mono PCM packets, which may arrive out of order, through a streaming AudioTrack on a
 * dedicated thread. play() adds each packet and its frame number to a PriorityQueue of Node, under
 * the queue's own monitor. The playback thread alternates between two phases. In the fill phase a
 * helper thread writes silence until samplesToBuffer samples are queued; in the drain phase
 * packets are written by frame number, jumping over gaps and dropping late ones. samplesBuffered,
 * the queue and the stop flags are shared by the caller, the playback thread and the AudioTrack
 * position callback. Playback ends when the inactivity timeout passes or, after Stop, when the
 * callback finds less than one notification period left to play.
 */
package cti.turboview.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import cti.turboview.data.Constants;
import cti.turboview.protocol.data.Node;
import cti.turboview.util.DebugLog;

import java.util.PriorityQueue;

public class VOIPAudioPlayer {

    /**
     * Silence for WriteZeros; a newly created byte array is all zeros.
     */
    private static final byte[] zeroBytes;
    /**
     * After each write WriteZeros waits this many milliseconds before writing ZERO_SIZE bytes
     * again.
     */
    private static final int ZERO_WAIT_TIME = 72;
    private static final int ZERO_SIZE = 800;
    /**
     * Frames between AudioTrack position callbacks: about 22.7 ms at 11025 Hz and 31.25 ms at 8000
     * Hz.
     */
    private static final int NOTIFICATION_PERIOD_IN_FRAMES = 250;
    
    private static final String TAG = "VOIPAudioPlayer";

    static {
        zeroBytes = new byte[ZERO_SIZE];
    }

    /**
     * Samples that must be queued before a fill phase ends. The playback thread reads it on every
     * pass, so setSamplesToBuffer takes effect during playback.
     */
    private int samplesToBuffer;
    /**
     * Appears only in the log.
     */
    private int bufferTime;

    private Thread audioThread;
    private AudioPlayerRunnable audioPlayer;

    /**
     * Counts playback threads currently inside run(); it appears only in log lines.
     */
    static int activePlayerCount = 0;

    /**
     * Builds a log label for a format; for example, 8000, mono, 16 bit gives "8000hz, Mono, 16
     * bit". Unmatched constants print as Unknown.
     */
    private static final String getAudioFormatString(int rate, int channelConfig, int channelEncoding) {
        StringBuffer ret = new StringBuffer();
        ret.append(rate);
        ret.append("hz, ");
        switch(channelConfig) {
        case AudioFormat.CHANNEL_CONFIGURATION_DEFAULT: {
            ret.append("Default Config, ");
            break;
        }
        case AudioFormat.CHANNEL_CONFIGURATION_INVALID: {
            ret.append("Invalid Config, ");
            break;
        }
        case AudioFormat.CHANNEL_CONFIGURATION_MONO: {
            ret.append("Mono, ");
            break;
        }
        case AudioFormat.CHANNEL_CONFIGURATION_STEREO: {
            ret.append("Stereo, ");
            break;
        }
        default: {
            ret.append("Unknown Config, ");
        }
        }
        switch(channelEncoding) {
        case AudioFormat.ENCODING_PCM_16BIT: { 
            ret.append("16 bit"); 
            break; 
        }
        case AudioFormat.ENCODING_PCM_8BIT: { 
            ret.append("8 bit"); 
            break; 
        }
        case AudioFormat.ENCODING_DEFAULT: { 
            ret.append("Default Encoding"); 
            break; 
        }
        case AudioFormat.ENCODING_INVALID: { 
            ret.append("Invalid Encoding"); 
            break; 
        }
        default: { 
            ret.append("Unknown Encoding"); 
        }
        }
        return ret.toString();
    }
    
    /**
     * Logs whether AudioTrack accepts each of the 8 rates, 3 encodings and 3 channel
     * configurations, 72 lines in all. Each line is ERROR, BAD or GOOD according to
     * getMinBufferSize's result.
     */
    @SuppressWarnings("unused")
    private static final void printPlaybackFormats() {
        int[] sampleFormats = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100};
        int[] encodings = {AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT};
        int[] channelConfigs = {AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.CHANNEL_CONFIGURATION_STEREO};
        for(int i = 0; i < sampleFormats.length; i++) {
            for(int j = 0; j < encodings.length; j++) {
                for(int k = 0; k < channelConfigs.length; k++) {
                    int rate = sampleFormats[i];
                    int encoding = encodings[j];
                    int channelConfig = channelConfigs[k];
                    int minBufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, encoding);
                    String status;
                    if(minBufferSize == AudioTrack.ERROR) {
                        status = "ERROR";
                    } else if(minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
                        status = "BAD";
                    } else {
                        status = "GOOD";
                    }
                    DebugLog.e(TAG, "Format [" + getAudioFormatString(rate, channelConfig, encoding) + "] = " + status);
                }
            }
        }
    }

    /**
     * Accepts only 8000 or 11025 Hz, 8 or 16 bits and non-negative buffer targets, throwing
     * RuntimeException otherwise. The playback thread starts before the constructor returns, so
     * the player begins in its fill phase writing silence.
     */
    public VOIPAudioPlayer(int samplingRate, int bits, int numSamplesToBuffer, int millisecondsToBuffer) {
        if(samplingRate != 11025 && samplingRate != 8000)
            throw new RuntimeException("Illegal sample rate. Only 11025 and 8000 " +
                    "are supported.");

        if(numSamplesToBuffer < 0) 
            throw new RuntimeException("Samples to buffer cannot be negative.");

        if(millisecondsToBuffer < 0) 
            throw new RuntimeException("Time to buffer cannot be negative.");

        if(bits != 8 && bits!= 16) 
            throw new RuntimeException("Bits per sample must be either 8 or 16.");


        bufferTime = millisecondsToBuffer;
        audioPlayer = new AudioPlayerRunnable(samplingRate, bits);
        audioThread = new Thread(audioPlayer);

        audioThread.setDaemon(true);
        audioThread.setName("VOIPAudioPlayer");

        audioThread.start();

        samplesToBuffer = numSamplesToBuffer;
    }

    public void setSamplesToBuffer(int samplesToBuffer) {
        this.samplesToBuffer = samplesToBuffer;
    }

    /**
     * Owns the AudioTrack and the packet queue; run() is the body of the playback thread.
     */
    public class AudioPlayerRunnable implements Runnable {
        private AudioTrack player;
        private int sampleRate;
        private int encoding;
        private long startTime;
        private int minBufferSize;
        /**
         * Guarded by its own monitor, which is also the wait/notify channel between play(), the
         * position callback and the fill phase.
         */
        private PriorityQueue<Node<short[]>> playBuffer;
        private WriteZeros zeros;
        private Thread writeZerosThread;
        private static final int sleepTime = 250;
        private boolean running;
        /**
         * Time of the last play() call. The fill phase ends playback once this is older than
         * Constants.MAX_INACTIVE_STREAM_TIME_MS.
         */
        private long receivedAudioTimeStart;
        private boolean beenStopped;
        /**
         * Samples queued plus the unwritten rest of the current packet, compared with
         * samplesToBuffer.
         */
        private int samplesBuffered;
        /**
         * Total samples written to the track. The position callback compares it with the frames
         * reported played.
         */
        private int numberSamplesPlayed;
        /**
         * Next frame number expected. It is a char, so the numbering wraps from 65535 to 0.
         */
        private char currentAudioFrame;

        /**
         * Creates the track on the constructing thread with a 250-frame position period; a failed
         * setPositionNotificationPeriod is only logged.
         */
        public AudioPlayerRunnable(int samplingRate, int bits) {
            startTime = -1;
            running = false;
            beenStopped = false;
            samplesBuffered = 0;
            numberSamplesPlayed = 0;
            currentAudioFrame = 0;

            sampleRate = samplingRate;
            encoding = AudioFormat.ENCODING_INVALID;
            if (bits == 8) {
                encoding = AudioFormat.ENCODING_PCM_8BIT;
            } else if (bits == 16) {
                encoding = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                throw new RuntimeException("Bits per sample must be either 8 or 16.");
            }
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                           AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding);
            playBuffer = new PriorityQueue<Node<short[]>>();
            initPlayer();
            int retVal = player.setPositionNotificationPeriod(NOTIFICATION_PERIOD_IN_FRAMES);
            Log.e(TAG, "Result setting position notification period " + NOTIFICATION_PERIOD_IN_FRAMES + ", Success=" + (retVal == AudioTrack.SUCCESS));
        }

        private void initPlayer() {
            // A stream-mode track on the music stream with twice the minimum buffer size.
            player = new AudioTrack
            (
                    AudioManager.STREAM_MUSIC, 
                    sampleRate, 
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                    encoding, 
                    minBufferSize * 2,  
                    AudioTrack.MODE_STREAM
            );

            player.setPlaybackPositionUpdateListener(new PlaybackPositionListener(this));
        }

        /**
         * Each call resets the inactivity clock. startTime marks the first packet after the queue
         * ran empty. notifyAll cuts short the fill phase's 100 ms wait so the threshold is checked
         * at once.
         */
        public void play(short[] data, char frameNumber) {
            synchronized (playBuffer) {
                receivedAudioTimeStart = System.currentTimeMillis();
                samplesBuffered += data.length;
                if (playBuffer.isEmpty()) {
                    startTime = System.currentTimeMillis();
                }
                playBuffer.add(new Node<short[]>(data, frameNumber));
                playBuffer.notifyAll();
            }
        }

        public boolean isActive() {
            return running;
        }

        /**
         * Only sets the flag. Queued packets still play, and the loop keeps going until the
         * position callback or the inactivity timeout clears running.
         */
        public void Stop() {
            beenStopped = true;
        }

        @Override
        public void run() {
            activePlayerCount++;
            running = true;
            /* make sure the player has been initialized before continuing */
            int playerNotInitCount = 0;

            // Polls every 200 ms for the track to initialise. From the fifth failed check on, each
            // check releases and rebuilds the track. The fifteenth failure, about 3 s in, releases
            // it and throws, ending this thread.
            while (player.getState() != AudioTrack.STATE_INITIALIZED) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
                playerNotInitCount++;
                DebugLog.e(TAG, "Player wasn't initialized, count=" + playerNotInitCount);
                if (playerNotInitCount >= 15) {
                    Log.e(TAG, "AudioPlayerRunnable.run() : Unable to initialize AudioTrack.");
                    player.release();
                    throw new RuntimeException("Unable to initialize AudioTrack.");
                }
                if(playerNotInitCount >= 5) {
                    player.release();
                    initPlayer();
                }
            }
            // The silence writer keeps the streaming track fed while no packets are ready.
            zeros = new WriteZeros(player);
            writeZerosThread = new Thread(zeros);

            writeZerosThread.setName("WriteZerosThread");
            writeZerosThread.setDaemon(true);
            writeZerosThread.start();

            player.play();
            // Restarts the inactivity clock so the timeout counts from here, not from construction
            // or the startup retries.
            receivedAudioTimeStart = System.currentTimeMillis();

            // Each pass runs a fill phase and then a drain phase. When the queue empties the
            // thread goes back to filling with silence until the threshold is met again.
            while (running) {
                long timeBuffered = 0; // how long it's been since we started
                // getting samples
                long timeSinceReceivedSamples = 0; // how long since we received
                // something
                short[] nextSamples = null;
                char nextPacketID = 0;

                // Give some time for the audio player to be filled up
                zeros.writing = true; // plays zeros until there are enough
                // samples available, or, once the stream has ended, plays what is left
                while (running && samplesBuffered < samplesToBuffer && !(beenStopped && !playBuffer.isEmpty())) {
                    // Waits up to 100 ms, or less when play() or the position callback notifies.
                    // The loop exits once samplesBuffered reaches the threshold or running is
                    // cleared. It also exits when Stop was called with packets still queued, so
                    // the tail of a short stream still plays.
                    synchronized (playBuffer) {
                        try {
                            playBuffer.wait(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    timeSinceReceivedSamples = System.currentTimeMillis() - receivedAudioTimeStart;
                    if (startTime > -1) { // if we've started to receive some
                        // audio
                        timeBuffered = System.currentTimeMillis() - startTime;
                    }
                    
                    // Ends playback after no play() call for longer than the limit; the drain loop
                    // then exits too.
                    if(timeSinceReceivedSamples > Constants.MAX_INACTIVE_STREAM_TIME_MS)
                        running = false;
                    
                    Log.e(TAG, "Samples buffered=" + samplesBuffered +
                            "/" + samplesToBuffer + " buffered for " + timeBuffered + 
                            "/" + bufferTime + " activePlayers:" + activePlayerCount +
                            " no audio for=" + timeSinceReceivedSamples + " timeStart=" + receivedAudioTimeStart);
                }

                // We have enough samples; a partly written packet is finished first
                while (running && (nextSamples != null || !playBuffer.isEmpty())) {

                    // Grab the next packet to play if we haven't grabbed one
                    // yet
                    if (nextSamples == null) {
                        // Takes the queue head under the lock. If it equals the expected frame, it
                        // plays and the next frame is expected. If it is higher, the frames
                        // between were lost, so the expected number jumps to it. If it is lower,
                        // it came after a later frame was played, so it is dropped and its length
                        // is removed from samplesBuffered. For example, expecting 7, frame 9 plays
                        // and 7 and 8 are skipped; a later frame 8 is then dropped.
                        synchronized (playBuffer) {
                            if (!playBuffer.isEmpty()) {
                                Node<short[]> nextNode = playBuffer.remove();
                                nextPacketID = nextNode.getIndex();
                                if (nextPacketID == currentAudioFrame) {
                                    nextSamples = nextNode.getValue();
                                    currentAudioFrame++;
                                } else if (nextPacketID > currentAudioFrame) { 
                                    DebugLog.e(TAG, "\t\tPACKETS WERE OUT OF ORDER: " + 
                                            "expected: " + (int)currentAudioFrame +
                                            ", got:" + (int)nextPacketID);
                                    currentAudioFrame = nextPacketID;
                                    nextSamples = nextNode.getValue();
                                } else {
                                    DebugLog.e(TAG, "Lost packet: arrived too late");
                                    samplesBuffered -= nextNode.getValue().length;
                                }
                            }
                        }
                    }
                    // If we have a packet to play then play it.
                    if (nextSamples != null) {
                        // Stops the silence writer so it adds no more zeros while packet samples
                        // are written.
                        zeros.writing = false;
                        player.flush();
                        int numWritten = player.write(nextSamples, 0,
                                nextSamples.length);
                        // Either error drops the packet and removes its samples from the count, so
                        // samples that will never play cannot satisfy the fill threshold.
                        switch (numWritten) {
                        case AudioTrack.ERROR_INVALID_OPERATION: {
                            Log
                            .e(TAG,
                                    "AudioTrack was in an invalid state for writing.");
                            synchronized (playBuffer) { samplesBuffered -= nextSamples.length; }
                            nextSamples = null;
                            break;
                        }
                        case AudioTrack.ERROR_BAD_VALUE: {
                            Log
                            .e(TAG,
                                    "AudioTrack was in an invalid state for writing.");
                            synchronized (playBuffer) { samplesBuffered -= nextSamples.length; }
                            nextSamples = null;
                            break;
                        }
                        default: {
                            // A partial write keeps the unwritten tail as the current packet,
                            // which the loop writes before taking another. For example, 600 of
                            // 1000 samples written leaves a 400-sample copy and lowers
                            // samplesBuffered by 600. A result of 0 changes nothing, so the same
                            // packet is retried.
                            if (numWritten > 0) {
                                Log.e(TAG, "Wrote packet[" +
                                        (int) nextPacketID
                                        + "] = " + numWritten + " samples.");
                                // something was successfully written
                                numberSamplesPlayed += numWritten;
                                if (numWritten < nextSamples.length) {
                                    short[] newSamples = new short[nextSamples.length- numWritten];
                                    System.arraycopy(nextSamples, numWritten, newSamples, 0, newSamples.length);
                                    nextSamples = newSamples;
                                    synchronized (playBuffer) { samplesBuffered -= numWritten; }
                                } else {
                                    synchronized (playBuffer) { samplesBuffered -= numWritten; }
                                    nextSamples = null;
                                }
                            }
                        }
                        }
                        // reset for counting how long we've been buffering
                        startTime = -1;
                    }
                }
            }
            // Once running is false, the silence writer is stopped and given up to 250 ms to exit,
            // and then the track is stopped and released.
            if (zeros != null)
                zeros.active = false;

            if (writeZerosThread != null) {
                try {
                    writeZerosThread.join(sleepTime);
                } catch (InterruptedException e) {
                }
            }

            DebugLog.e(TAG, "Releasing audio player!");
            player.stop();
            player.release();
            player = null;
            activePlayerCount--;
        }
    }

    /**
     * Writes ZERO_SIZE bytes of silence to the track roughly every ZERO_WAIT_TIME ms while writing
     * is set. Clearing active, or an interrupt during the wait, ends the thread.
     */
    private class WriteZeros implements Runnable {
        public AudioTrack track;
        public boolean active = true;
        public boolean writing = true;
        public final Object lock;

        public WriteZeros(AudioTrack audioTrack) {
            track = audioTrack;
            active = true;
            lock = new Object();
        }

        @Override
        public void run() {
            int numWritten = 0;

            while (active) {
                if (writing) {
                    numWritten += track.write(zeroBytes, 0, ZERO_SIZE);
                }
                synchronized (lock) {
                    try {
                        lock.wait(ZERO_WAIT_TIME);
                    } catch (InterruptedException e) {
                        active = false;
                    }
                }
            }

        }
    }

    /**
     * Sets the stop flag. Unless it is called on the playback thread, it then waits up to 1 s for
     * that thread and interrupts it. The interrupt only cuts short a sleep or wait there, and the
     * thread ignores the resulting InterruptedException.
     */
    public void Stop() {
        audioPlayer.Stop();
        try {
        	if(Thread.currentThread() != audioThread)
        		audioThread.join(1000);
            audioThread.interrupt();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * frameNumber decides both where the packet sits in the queue and whether it counts as late.
     */
    public void play(short[] newSamples, char frameNumber) {
        audioPlayer.play(newSamples, frameNumber);
    }

    /**
     * False before the thread reaches run() and after playback ends.
     */
    public boolean isRunning() {
        return audioPlayer.isActive();
    }

    /**
     * Receives the track's periodic callback every 250 frames played. After Stop, it ends playback
     * once less than one period of written samples is estimated to be unplayed.
     */
    private class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
        private AudioPlayerRunnable runnable;
        private int numberCallbacks;

        public PlaybackPositionListener(AudioPlayerRunnable runnable) {
            this.runnable = runnable;
            numberCallbacks = 0;
        }

        @Override
        public void onMarkerReached(AudioTrack track) {
        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {
            numberCallbacks++;
            if (runnable.beenStopped) {
                // The estimate is samples written minus frames reported so far. For example, with
                // 5000 written, 19 callbacks leave 5000 - 4750 = 250, so playback continues. After
                // 20 callbacks it is 0, so running is cleared and the fill wait is woken, letting
                // run() shut down without its 100 ms wait.
                int numberFramesNotPlayed = runnable.numberSamplesPlayed - (numberCallbacks * NOTIFICATION_PERIOD_IN_FRAMES);
                Log.e(TAG, "Requested audio player stop. " + "FramesToPlay=" + numberFramesNotPlayed + 
                        " notified every=" + NOTIFICATION_PERIOD_IN_FRAMES);
                if (numberFramesNotPlayed < (NOTIFICATION_PERIOD_IN_FRAMES)) {
                    runnable.running = false;
                    Log.e(TAG, "Stopping audio player.");
                    synchronized (runnable.playBuffer) {
                        runnable.playBuffer.notifyAll();
                    }
                }
            }
        }

    }
}
