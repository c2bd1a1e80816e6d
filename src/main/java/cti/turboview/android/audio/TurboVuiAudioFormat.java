package cti.turboview.android.audio;

import android.media.AudioFormat;

/**
 * Stores the sample size as its AudioFormat encoding: 8 bits becomes ENCODING_PCM_8BIT and 16 bits
 * ENCODING_PCM_16BIT. The channel configuration is stored as given.
 */
public class TurboVuiAudioFormat {
    
    private int sampleRateHz;
    private int encoding;
    private int channelConfig;
    
    /**
     * Only 8 or 16 bits and a mono or stereo channel configuration are accepted; anything
     * else throws IllegalArgumentException. samplingRate is not checked.
     */
    public TurboVuiAudioFormat(int samplingRate, int bitsPerSample, int channelConfig) {
        
        if(bitsPerSample == 8) {
            encoding = AudioFormat.ENCODING_PCM_8BIT;
        } else if(bitsPerSample == 16) {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            throw new IllegalArgumentException("Only supported sample sizes are 8 and 16.");
        }
        
        if(channelConfig != AudioFormat.CHANNEL_CONFIGURATION_MONO && channelConfig != AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
            throw new IllegalArgumentException("Unrecognized audio format. Only accepts MONO or STEREO");
        }
        
        sampleRateHz = samplingRate;
        this.channelConfig = channelConfig;
    }
    
    public int getSamplingRateHz() {
        return sampleRateHz;
    }
    
    /**
     * Returns the stored encoding, not a bit count. Use getSampleSizeInBits for 8 or 16.
     */
    public int getEncoding() {
        return encoding;
    }
    
    public int getSampleSizeInBits() {
        int ret;
        if(encoding == AudioFormat.ENCODING_PCM_16BIT) {
            ret = 16;
        } else if(encoding == AudioFormat.ENCODING_PCM_8BIT) {
            ret = 8;
        } else {
            throw new IllegalStateException("Audio format unrecognized.");
        }
        return ret;
    }
    
    public int getChannelConfig() {
        return channelConfig;
    }
    
    public int getNumberChannels() {
        int ret;
        if(channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
            ret = 1;
        } else if(channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
            ret = 2;
        } else {
            throw new IllegalStateException("Audio format unrecognized.");
        }
        return ret;
    }

}
