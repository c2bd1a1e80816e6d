package codec.abstraction;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

/**
 * GSM 06.10: 160 samples to a 33-byte frame. Samples that do not fill a frame wait for the next
 * encode call, since the microphone hands over buffers of any length.
 */
public class GSMCodec implements ICodec {
	public static final int FRAME_SAMPLES = 160;
	public static final int FRAME_BYTES = 33;

	private final Encoder encoder = new Encoder();
	private final GSMDecoder decoder = new GSMDecoder();
	private final short[] pending = new short[FRAME_SAMPLES];
	private int pendingCount;

	/** GSM 06.10 codes 16-bit samples, the only width the callers give. */
	public GSMCodec(int bitsPerSample) {
	}

	@Override
	public synchronized byte[] encode(short[] pcm) {
		int frames = (pendingCount + pcm.length) / FRAME_SAMPLES;
		byte[] out = new byte[frames * FRAME_BYTES];
		byte[] frame = new byte[FRAME_BYTES];
		int written = 0;
		for (short sample : pcm) {
			pending[pendingCount++] = sample;
			if (pendingCount == FRAME_SAMPLES) {
				encoder.encode(pending, frame);
				System.arraycopy(frame, 0, out, written, FRAME_BYTES);
				written += FRAME_BYTES;
				pendingCount = 0;
			}
		}
		return out;
	}

	@Override
	public synchronized short[] decode(byte[] data, int length) {
		int frames = length / FRAME_BYTES;
		if (frames == 0) {
			return null;
		}
		short[] out = new short[frames * FRAME_SAMPLES];
		byte[] pcm = new byte[FRAME_SAMPLES * 2];
		for (int f = 0; f < frames; f++) {
			try {
				decoder.decode(data, f * FRAME_BYTES, pcm, 0, false);
			} catch (InvalidGSMFrameException e) {
				return null;
			}
			for (int i = 0; i < FRAME_SAMPLES; i++) {
				out[f * FRAME_SAMPLES + i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			}
		}
		return out;
	}
}
