package cti.turboview.android.audio;

/**
 * Stores the sample size as a code: 8 bits becomes 3 and 16 bits becomes 2. The stream type is
 * stored as given.
 */
public class TurboVuiAudioFormat {
    
    private int sampleRateHz;
    private int config;
    private int format;
    
    /**
     * Only 8 or 16 bits and stream type 2 (one channel) or 3 (two channels) are accepted; anything
     * else throws IllegalArgumentException. samplingRate is not checked.
     */
    public TurboVuiAudioFormat(int samplingRate, int bitsPerSample, int streamType) {
        
        if(bitsPerSample == 8) {
            config = 3;
        } else if(bitsPerSample == 16) {
            config = 2;
        } else {
            throw new IllegalArgumentException("Only supported sample sizes are 8 and 16.");
        }
        
        if(streamType != 2 && streamType != 3) {
            throw new IllegalArgumentException("Unrecognized audio format. Only accepts MONO or STEREO");
        }
        
        sampleRateHz = samplingRate;
        format = streamType;
    }
    
    public int getSamplingRateHz() {
        return sampleRateHz;
    }
    
    /**
     * Returns the stored code (2 or 3), not a bit count. Use getSampleSizeInBits for 8 or 16.
     */
    public int getSampleSize() {
        return config;
    }
    
    public int getSampleSizeInBits() {
        int ret;
        if(config == 2) {
            ret = 16;
        } else if(config == 3) {
            ret = 8;
        } else {
            throw new IllegalStateException("Audio format unrecognized.");
        }
        return ret;
    }
    
    public int getStreamType() {
        return format;
    }
    
    public int getNumberChannels() {
        int ret;
        if(format == 2) {
            ret = 1;
        } else if(format == 3) {
            ret = 2;
        } else {
            throw new IllegalStateException("Audio format unrecognized.");
        }
        return ret;
    }

}
