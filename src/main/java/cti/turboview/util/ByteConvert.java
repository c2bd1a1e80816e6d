/*
 * Decodes primitives, strings and primitive arrays from byte arrays, and reverses byte ranges.
 * Most single-value readers copy a fixed-width slice into a small ByteBuffer set to the caller's
 * order and read it back at offset 0. Overloads without an index start at 0, and those without an
 * order use big-endian. Single-value readers check the length first and throw
 * InsufficientDataException when the slice would run past the array's end. The array readers skip
 * that check and always read big-endian.
 */
package cti.turboview.util;

import cti.turboview.exception.InsufficientDataException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteConvert {
	
	private static ByteBuffer constructBuffer(int size, ByteOrder order) {
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.order(order);
		return buf;
	}
	
	public static byte[] reverseArray(byte[] ary) {
		return reverseArray(ary, 0, ary.length);
	}
	
	/**
	 * Returns a new array holding the range back to front and leaves ary untouched; ary={1,2,3,4},
	 * offset 1, length 2 gives {ary[2], ary[1]} = {3,2}.
	 */
	public static byte[] reverseArray(byte[] ary, int offset, int length) {
		byte[] copy = new byte[length];
		for (int i = 0; i < length; i++) {
			copy[i] = ary[offset + length - 1 - i];
		}
		return copy;
	}

	/**
	 * Swaps mirrored pairs, so length/2 swaps suffice; with an odd length the middle byte stays
	 * put, e.g. {1,2,3} becomes {3,2,1} after one swap.
	 */
	public static void reverseArrayInPlace(byte[] ary, int offset, int length) {
		int limit = length / 2;
		for (int i = 0; i < limit; i++) {
			byte tmp = ary[offset + i];
			ary[offset + i] = ary[offset + length - 1 - i];
			ary[offset + length - 1 - i] = tmp;
		}		
	}
	
	public static long toLong(byte[] b) throws InsufficientDataException {
		return toLong(b, 0);
	}
	
	public static long toLong(byte[] b, int index) throws InsufficientDataException {
		return toLong(b, index, ByteOrder.BIG_ENDIAN);
	}
	
	public static long toLong(byte[] b, int index, ByteOrder order) throws InsufficientDataException {
		ByteBuffer buf = ByteBuffer.allocate(8);
		// Bytes index..index+7 must all exist; with an 8-byte array only index 0 passes.
		if (index + 7 >= b.length) {
			throw new InsufficientDataException("Must have at least 8 elements to convert long.");
		} else {
			buf.put(b, index, 8);
			// Setting the order after put still works, because put copies raw bytes and the order
			// only affects how the absolute getLong(0) assembles them, whatever position put left.
			buf.order(order);
		}
		return (buf.getLong(0));
	}
	
	public static final int toInt(byte[] b) throws InsufficientDataException {
		return toInt(b, 0, ByteOrder.BIG_ENDIAN);
	}
	
	public static final int toInt(byte[] b, ByteOrder order) throws InsufficientDataException {
		return toInt(b, 0, order);
	}
	
	/**
	 * With b={0,0,1,2}, big-endian gives 0x00000102 = 258, while little-endian gives 0x02010000.
	 */
	public static final int toInt(byte[] b, int index, ByteOrder order) throws InsufficientDataException {
		if (b.length <= index + 3) {
			throw new InsufficientDataException("Array must be at least 4 in length to convert to integer.");
		} else {
			ByteBuffer buf = constructBuffer(4, order);
			buf.put(b, index, 4);
			return buf.getInt(0);
		}
	}

	public static final short toShort(byte[] b) throws InsufficientDataException {
		return toShort(b, 0, ByteOrder.BIG_ENDIAN);
	}
	
	public static final short toShort(byte[] b, ByteOrder order) throws InsufficientDataException {
		return toShort(b, 0, order);
	}
	
	public static final short toShort(byte[] b, int index, ByteOrder order) throws InsufficientDataException {
		if (b.length <= index + 1) {
			throw new InsufficientDataException("Array must be at least 2 in length to convert to short.");
		} else {
			ByteBuffer buf = constructBuffer(2, order);
			buf.put(b, index, 2);
			return buf.getShort(0);
		}
	}

	public static final char toChar(byte[] b) throws IllegalArgumentException, InsufficientDataException {
		return toChar(b, 0, ByteOrder.BIG_ENDIAN);
	}
	
	public static final char toChar(byte[] b, ByteOrder order) throws IllegalArgumentException, InsufficientDataException {
		return toChar(b, 0, order);
	}

	/**
	 * A char is unsigned, so {0xFF,0xFE} big-endian gives 65534, where toShort would give -2.
	 */
	public static final char toChar(byte[] b, int index, ByteOrder order) throws IllegalArgumentException, InsufficientDataException {
		if (index + 1 >= b.length) {
			throw new InsufficientDataException("Need 2 elements to convert char.");
		} else {
			ByteBuffer buf = ByteBuffer.allocate(2);
			buf.order(order);
			buf.put(b, index, 2);
			return buf.getChar(0);
		}
	}
	
	public static final boolean toBoolean(byte[] b) throws InsufficientDataException {
		return toBoolean(b, 0);
	}
	
	public static boolean toBoolean(byte[] b, int index) throws InsufficientDataException { 
		if (index >= b.length) {
			throw new InsufficientDataException("Need 1 element to convert boolean");
		} else {
			// Only a byte equal to exactly 1 is true; 0, 2 or -1 all decode as false, matching the
			// 1/0 encoding written by ByteUtil and ByteList.
			return b[index] == 1;
		}
	}
	
	public static final double toDouble(byte[] b) throws InsufficientDataException {
		return toDouble(b, 0, ByteOrder.BIG_ENDIAN);
	}
	
	public static final double toDouble(byte[] b, ByteOrder order) throws InsufficientDataException {
		return toDouble(b, 0, order);
	}

	public static double toDouble(byte[] b, int index, ByteOrder order) throws InsufficientDataException {
		if (index + 7 >= b.length) {
			throw new InsufficientDataException("Need 8 elements to convert double.");
		} else {
			ByteBuffer buf = ByteBuffer.allocate(8);
			buf.order(order);
			buf.put(b, index, 8);
			return buf.getDouble(0);
		}
	}
	
	public static final float toFloat(byte[] b) throws InsufficientDataException {
		return toFloat(b, ByteOrder.BIG_ENDIAN);
	}

	public static final float toFloat(byte[] b, ByteOrder order) throws InsufficientDataException {
		return toFloat(b, 0, order);
	}
	
	public static final float toFloat(byte[] b, int index, ByteOrder order) throws InsufficientDataException {
		if (index + 3 >= b.length) {
			throw new InsufficientDataException("Need 4 elements to convert float.");
		} else {
			ByteBuffer buf = ByteBuffer.allocate(4);
			buf.order(order);
			buf.put(b, index, 4);
			return buf.getFloat(0);
		}
	}
	public static String toString(byte[] b, int stringLength) throws InsufficientDataException {
		return toString(b, stringLength, ByteOrder.BIG_ENDIAN);
	}
	
	public static String toString(byte[] b, int stringLength, ByteOrder order) throws InsufficientDataException {
		return toString(b, 0, stringLength, order);
	}
	
	public static String toString(byte[] b, int index, int stringLength, ByteOrder order) throws InsufficientDataException {
		// A stringLength of 0 passes this check and yields an empty string.
		if (index + stringLength - 1 >= b.length) {
			throw new InsufficientDataException("Not enough data to parse string. Need " + stringLength + " elements.");
		}
		ByteBuffer buf = constructBuffer(stringLength, order);
		char[] c = new char[stringLength];
		buf.put(b, index, stringLength);
		((Buffer) buf).rewind();
		// Each byte widens to one char, so ASCII maps unchanged and each byte of a multi-byte
		// sequence becomes its own char. The rewind above is required because put left the
		// position at stringLength.
		for (int i = 0; i < stringLength; i++) {
			c[i] = (char) buf.get();
		}
		return new String(c);
	}
	
	/**
	 * Rewinds so relative reads start at 0; no order is set, so reads are big-endian, and put
	 * throws IndexOutOfBoundsException when b holds too few bytes.
	 */
	private static ByteBuffer createBuffer(byte[] b, int srcIndex, int length, int byteSize) {
		ByteBuffer buffer = ByteBuffer.allocate(length*byteSize);
		buffer.put(b, srcIndex, length*byteSize);
		((Buffer) buffer).rewind();
		return buffer;
	}
	
	public static long[] toLongArray(byte[] b, int index, int numLongs) {
		ByteBuffer buf = createBuffer(b, index, numLongs, 8);
		long[] ary = new long[numLongs];
		int i = 0;
		// The buffer holds exactly numLongs*8 bytes, so hasRemaining stops after numLongs reads.
		while (buf.hasRemaining()) {
			ary[i] = buf.getLong();
			i++;
		}
		return ary;		
	}
	
	public static int[] toIntArray(byte[] b, int index, int numInts) {
		int temp = index;
		int[] ary = new int[numInts];
		for (int i = 0; i < numInts; i++) {
			// Builds a big-endian int by hand. The first byte needs no mask, because shifting it
			// left by 24 drops its sign-extended bits. The other bytes are masked with 0xFF.
			// Example: {0xFF,0xFF,0xFF,0xFE} gives 0xFF000000+0xFF0000+0xFF00+0xFE = -2.
			ary[i] = (b[temp] << 24) + ((b[temp + 1] & 0xFF) << 16) + ((b[temp + 2] & 0xFF) << 8) + (b[temp + 3] & 0xFF);
			temp += 4;
		}
		return ary;
	}
	
	public static short[] toShortArray(byte[] b, int index, int numShorts) {
		ByteBuffer buf = createBuffer(b, index, numShorts, 2);
		short[] ary = new short[numShorts];
		int i = 0;
		while (buf.hasRemaining()) {
			ary[i] = buf.getShort();
			i++;
		}
		return ary;
	}

	public static char[] toCharArray(byte[] b, int index, int numChars) {
		ByteBuffer buf = createBuffer(b, index, numChars, 2);
		char[] ary = new char[numChars];
		int i = 0;
		while (buf.hasRemaining()) {
			ary[i] = buf.getChar();
			i++;
		}
		return ary;
	}
	
	public static boolean[] toBooleanArray(byte[] b, int index, int numBools) {
		ByteBuffer buf = createBuffer(b, index, numBools, 1);
		boolean[] ary = new boolean[numBools];
		int i = 0;
		while (buf.hasRemaining()) {
			// Same rule as toBoolean: only the value 1 is true.
			ary[i] = buf.get() == 1;
			i++;
		}
		return ary;
	}
}
