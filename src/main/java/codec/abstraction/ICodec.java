package codec.abstraction;

/** Turns 16-bit PCM samples into encoded bytes and back. */
public interface ICodec {
	byte[] encode(short[] pcm);

	/** Decodes the first length bytes of data; null when nothing could be decoded. */
	short[] decode(byte[] data, int length);
}
