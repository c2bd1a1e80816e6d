/*
 * Checks that GSMCodec, when fed samples in buffers that don't line up with its frames, emits only
 * whole frames and decodes them back into a waveform close to the input: a 440 Hz sine of
 * amplitude 8000, sampled at 11025 per second.
 */
package codec.abstraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The GSM 06.10 path that push-to-talk and incoming calls rest on. */
public class GSMCodecTest {

	@Test
	public void toneSurvivesRoundTripInOddSizedBuffers() {
		int total = 160 * 50;
		short[] tone = new short[total];
		for (int i = 0; i < total; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 11025.0));
		}
		GSMCodec encoder = new GSMCodec(16);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		// 250 is not a multiple of 160, so the total of exactly 50 frames holds only if the
		// samples left over from one call (90 after the first) count toward the next frame; 8000 /
		// 250 makes 32 calls.
		for (int at = 0; at < total; at += 250) {
			short[] buffer = new short[Math.min(250, total - at)];
			System.arraycopy(tone, at, buffer, 0, buffer.length);
			byte[] frames = encoder.encode(buffer);
			encoded.write(frames, 0, frames.length);
		}
		byte[] stream = encoded.toByteArray();
		assertEquals(50 * GSMCodec.FRAME_BYTES, stream.length);

		short[] decoded = new GSMCodec(16).decode(stream, stream.length);
		assertEquals(total, decoded.length);
		assertTrue("correlation too low", bestCorrelation(tone, decoded) > 0.8);
	}

	/** Highest normalised correlation over small lags, skipping the codec's start-up frames. */
	private static double bestCorrelation(short[] in, short[] out) {
		double best = 0;
		for (int lag = 0; lag <= 40; lag++) {
			double xy = 0, xx = 0, yy = 0;
			// Starting at sample 800 skips the first five frames, and lags of up to 40 samples let
			// a shifted output still line up.
			for (int i = 800; i + lag < out.length; i++) {
				xy += in[i] * (double) out[i + lag];
				xx += in[i] * (double) in[i];
				yy += out[i + lag] * (double) out[i + lag];
			}
			best = Math.max(best, xy / Math.sqrt(xx * yy));
		}
		return best;
	}
}
