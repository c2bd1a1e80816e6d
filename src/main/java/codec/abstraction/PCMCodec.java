/*
 * Converts 16-bit samples to raw bytes and back, two bytes per sample, in the byte order given at
 * construction.
 */
package codec.abstraction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Uncompressed 16-bit PCM in the given byte order. */
public class PCMCodec implements ICodec {
	private final ByteOrder order;

	public PCMCodec(ByteOrder order) {
		this.order = order;
	}

	@Override
	public byte[] encode(short[] pcm) {
		ByteBuffer buf = ByteBuffer.allocate(pcm.length * 2).order(order);
		buf.asShortBuffer().put(pcm);
		return buf.array();
	}

	@Override
	public short[] decode(byte[] data, int length) {
		// An odd trailing byte is dropped: length 5 gives 2 samples read from 4 bytes.
		short[] out = new short[length / 2];
		ByteBuffer.wrap(data, 0, out.length * 2).order(order).asShortBuffer().get(out);
		return out;
	}
}
