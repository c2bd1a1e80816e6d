/*
 * Decodes and plays incoming audio streams, one player and codec per AudioID, while keeping rough
 * network timing statistics. prepareAudio must be called for a stream before playAudio, which
 * otherwise returns false; stopStream stops the player and drops it from the map. Each playAudio
 * call records the gap since the previous packet of the same stream and the decoded byte count in
 * ten-slot ring buffers, and uses the largest recent gap to grow the global buffering constants
 * that later players are created with. Both maps are guarded by the audioPlayerMap lock.
 */
package com.telrerel.cti;

import android.content.Context;
import android.util.Log;

import codec.abstraction.GSMCodec;
import codec.abstraction.ICodec;
import codec.abstraction.PCMCodec;

import cti.turboview.android.audio.TurboVuiAudioFormat;
import cti.turboview.android.audio.VOIPAudioPlayer;
import cti.turboview.data.Constants;
import cti.turboview.packet.AudioStreamBegin;
import cti.turboview.protocol.data.AudioFormatCompression;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.util.DebugLog;

import java.io.FileNotFoundException;
import java.nio.ByteOrder;
import java.util.HashMap;

public class TurboVuiAudioPlayer
{
    private static final String TAG = "TurboViewAudioPlayer";

    /**
     * One instance shared by every non-GSM stream.
     */
    private static final PCMCodec PCMCODEC = new PCMCodec(ByteOrder.LITTLE_ENDIAN);

    /**
     * Its monitor also guards codecMap, which has no lock of its own.
     */
    private HashMap<AudioID, VOIPAudioPlayer> audioPlayerMap = new HashMap<AudioID, VOIPAudioPlayer>();

    private HashMap<AudioID, ICodec> codecMap = new HashMap<AudioID, ICodec>();

    /**
     * Ring of the last ten packet gaps in milliseconds; zero slots count as unfilled and are
     * skipped by the averages.
     */
    private long[] avgAudioLatencyMS = new long[10];

    private long lastRXPacketTimestamp = -1;

    private long lastAudioLatency;

    /**
     * Ring of the last ten decoded payload sizes in bytes, written at bytesReceivedIndex.
     */
    private int[] bytesReceived = new int[10];

    private int bytesReceivedIndex = 0;

    private int avgAudioLatencyIndex = 0;

    private AudioID lastAudioID;


    public TurboVuiAudioPlayer(Context context)
    throws FileNotFoundException
    {

    }//TurboVuiAudioPlayer()

    /**
     * Returns false and changes nothing when the stream id is already prepared, so a repeated
     * begin keeps the first player and codec.
     */
    public boolean prepareAudio(final AudioStreamBegin begin)
    {
        boolean retval = false;

        synchronized(audioPlayerMap)
        {
            if (!audioPlayerMap.containsKey(begin.aid))
            {
                // Reads the current global buffer sizes, so tuning done by earlier playAudio calls
                // applies to streams prepared afterwards.
                VOIPAudioPlayer player
                = new VOIPAudioPlayer(begin.audioFormat.sampleRate, 16,
                                      Constants.SAMPLES_TO_BUFFER,
                                      Constants.MS_TO_BUFFER);

                ICodec codec = null;

                // GSM compression gets a fresh codec per stream; any other compression uses the
                // shared little-endian PCM codec.
                if (begin.audioFormat.compression.equals(AudioFormatCompression.OPENGSM())) {
                    codec = new GSMCodec(16);
                } else {
                    codec = PCMCODEC;
                }

                audioPlayerMap.put(begin.aid, player);
                codecMap.put(begin.aid, codec);

                retval = true;
            }//if
        }//sync

        return retval;
    }//prepareAudio()

    public boolean isPlaying(final AudioID id)
    {
        VOIPAudioPlayer player = null;

        synchronized(audioPlayerMap)
        {
            player = audioPlayerMap.get(id);
        }//sync

        return player != null ? player.isRunning() : false;
    }//isPlaying()

    /**
     * Example: slots 320, 320, 640 and seven zeros give 1280 / 3 = 426 in integer division.
     */
    public int getAverageBytesReceived()
    {
        int count = 0;

        int avg = 0;

        for (int i = 0; i < bytesReceived.length; i++)
        {
            if (bytesReceived[i] > 0)
            {
                count++;
                avg += bytesReceived[i];
            }//if
        }

        return (count > 0) ? avg / count : 0;
    }//getAverageBytesReceived()

    /**
     * Same averaging: gaps of 20 and 25 ms with the other slots zero give 45 / 2 = 22 ms.
     */
    public long getAvgAudioLatencyMS()
    {
        int count = 0;

        long avg = 0;

        for (int i = 0; i < avgAudioLatencyMS.length; i++)
        {
            if (avgAudioLatencyMS[i] > 0)
            {
                count++;
                avg += avgAudioLatencyMS[i];
            }//if
        }

        return (count > 0) ? avg / count : 0;
    }//getAvgAudioLatencyMS()

    /**
     * Uses the largest recent gap, not the average, so the rate reflects the slowest recent
     * interval.
     */
    public int getBandwidthBytesPerSec()
    {
        int avgBytesRx = getAverageBytesReceived();

        long maxRxMS = getMaxAudioLatency();

        return getEstimatedBandwidth(avgBytesRx, maxRxMS);
    }

    public double getEstimatedBufferTimeSecs()
    {
        double retval = 0;

        int rxBandwidth = getBandwidthBytesPerSec();

        TurboVuiAudioFormat defaultFormat = Constants.DEFAULT_AUDIO_FORMAT;

        int localBytesPerSecond = (int)(defaultFormat.getSamplingRateHz() *
                                       (defaultFormat.getSampleSizeInBits() / 8));

        // Ratio of local playback bytes per second to received bytes per second: 16000 local
        // against 8000 received gives 2.0. A zero bandwidth yields Infinity, since the division is
        // in double.
        retval = localBytesPerSecond / (double)rxBandwidth;

        return retval;
    }//getEstimatedBufferTimeSecs()

    /**
     * Example: 320 bytes per 20 ms gives ceil(320 / 0.02) = 16000 bytes per second; a zero
     * interval returns avgRxBytes unchanged.
     */
    public static int getEstimatedBandwidth(final int avgRxBytes, final long maxRxMS)
    {
        return (maxRxMS != 0) ? (int)Math.ceil((avgRxBytes / (maxRxMS / 1000.0))) : avgRxBytes;
    }

    public boolean playAudio(final AudioID id,
                             final byte[] data,
                             final char channel)
    {
        boolean retval = true;

        // A gap is recorded only between two packets of the same stream; the first packet, or one
        // from another stream, just resets the timestamp.
        if (lastRXPacketTimestamp != -1 && lastAudioID != null && lastAudioID.equals(id))
        {
            long current = System.currentTimeMillis();

            long ms = current - lastRXPacketTimestamp;

            avgAudioLatencyMS[avgAudioLatencyIndex] = ms;

            avgAudioLatencyIndex = (avgAudioLatencyIndex + 1) % avgAudioLatencyMS.length;

            lastAudioLatency = ms;
        }//if

        lastAudioID = id;
        lastRXPacketTimestamp = System.currentTimeMillis();

        VOIPAudioPlayer player = null;
        ICodec codec = null;

        synchronized(audioPlayerMap)
        {
            player = audioPlayerMap.get(id);

            codec = codecMap.get(id);
        }//sync

        if (player != null && codec != null)
        {
            short[] pcm_data = codec.decode(data, data.length);

            if (pcm_data != null)
            {
                // Two bytes per decoded 16-bit sample.
                bytesReceived[bytesReceivedIndex] = pcm_data.length * 2;

                bytesReceivedIndex = (bytesReceivedIndex + 1) % bytesReceived.length;

                // Example: a largest gap of 800 ms becomes 1200, is capped at MAX_BUFFER_AUDIO_MS
                // and, being over 1000, replaces MS_TO_BUFFER; SAMPLES_TO_BUFFER then becomes rate
                // times seconds, 9600 at 8000 Hz. Gaps up to 667 ms scale to 1000 or less and
                // leave the constants alone.
                int maxLatencyMs = (int)getMaxAudioLatency();

                maxLatencyMs = (int)(maxLatencyMs * 1.5);

                maxLatencyMs = Math.min(maxLatencyMs, Constants.MAX_BUFFER_AUDIO_MS);

                if (maxLatencyMs > 1000)
                {
                    Constants.MS_TO_BUFFER = maxLatencyMs;

                    Constants.SAMPLES_TO_BUFFER
                    = (int)(Constants.DEFAULT_AUDIO_FORMAT.getSamplingRateHz() * (Constants.MS_TO_BUFFER / 1000.0));
                }//if

                // Logs at error level on every decoded packet.
                Log.e(TAG,
                      "Audio Latency(ms): current: "
                      + lastAudioLatency
                      + " avg:"
                      + getAvgAudioLatencyMS()
                      + " max: "
                      + getMaxAudioLatency()
                      +  " bufferMS:"
                      + Constants.MS_TO_BUFFER
                      + " samples: "
                      + Constants.SAMPLES_TO_BUFFER);

                // The tuning above does not reach this already created player.
                player.play(pcm_data, channel);
            }
        }
        else
        {
            retval = false;
        }//if

        return retval;
    }//playAudio()

    public long getLastAudioLatency()
    {
        return lastAudioLatency;
    }

    /**
     * Starts from Integer.MIN_VALUE, but the slots begin at zero, so the result is 0 until a gap
     * is recorded.
     */
    public long getMaxAudioLatency()
    {
        long retval = Integer.MIN_VALUE;

        for (int i = 0; i < avgAudioLatencyMS.length; i++)
        {
            retval = Math.max(avgAudioLatencyMS[i], retval);
        }

        return retval;
    }

    /**
     * Returns false for an unknown id. Stop runs outside the lock and the entry is removed
     * afterwards, so isPlaying can still find the player in between.
     */
    public boolean stopStream(final AudioID id)
    {
        boolean retval = false;

        VOIPAudioPlayer player = null;

        synchronized(audioPlayerMap)
        {
            player = audioPlayerMap.get(id);
        }//sync

        if (player != null)
        {
            DebugLog.e(TAG, "Stopping audio Stream.");

            player.Stop();

            synchronized(audioPlayerMap)
            {
                audioPlayerMap.remove(id);
            }

            retval = true;
        }//if

        return retval;
    }//stopStream()


}//TurboVuiAudioPlayer
