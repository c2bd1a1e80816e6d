/*
 * Compresses and decompresses whole byte arrays in memory with gzip; each call takes one complete
 * buffer and returns a new array.
 */
package cti.turboview.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip compression of packet bodies, both ways. */
public final class GZIPUtil {
	private GZIPUtil() { }

	public static byte[] gzipCompressData(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing the gzip stream writes its trailer, so the bytes are taken only after it.
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] gzipUncompressData(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads in chunks of 1024 bytes until read returns no more data.
		for (int n; (n = gzip.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		gzip.close();
		return out.toByteArray();
	}
}
