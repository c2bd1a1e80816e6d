/*
 * Encodes primitives, strings and primitive arrays into bytes, the reverse of ByteConvert's
 * readers. Scalar encoders write into a small ByteBuffer in the caller's order, then either return
 * its backing array or copy it into a caller's array at an index. Array encoders take no order and
 * write big-endian. The int, short, char, byte and boolean overloads that write into a caller's
 * array throw IllegalArgumentException when it is too short.
 */
package cti.turboview.util;

import cti.turboview.exception.InsufficientDataException;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class ByteUtil {
	
	/**
	 * Writing 55 little-endian gives [55,0,0,0,0,0,0,0]; reading it back little-endian returns 55,
	 * while big-endian returns 55<<56 = 3963167672086036480.
	 */
	public static void main(String[] args) {
		long test = 55;
		byte[] ary = ByteUtil.toByte(test, ByteOrder.LITTLE_ENDIAN);
		long little;
		long big;
		try {
			little = ByteConvert.toLong(ary, 0, ByteOrder.LITTLE_ENDIAN);
			big = ByteConvert.toLong(ary, 0, ByteOrder.BIG_ENDIAN);
			System.out.print("Array= [");
			for (int i = 0; i < ary.length; i++) {
				System.out.print(" " + ary[i] + " ");
			}
			System.out.println("]");
			System.out.println("Little: " + little + " big = " + big);			
		} catch (InsufficientDataException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Emits bit positions bits-1 down to 0 as 0 or 1, so BinaryString(5, 4) is "0101"; higher bits
	 * of value are dropped.
	 */
	public static final String BinaryString(long value, int bits) {
		StringBuilder s = new StringBuilder();
		for (int i = bits - 1; i > -1; i--) {
			s.append((value >> i) & 1L);
		}
		return s.toString();
	}

	public static final byte[] toByte(double value, ByteOrder order) {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(order);
		buf.putDouble(value);
		// The buffer was allocated to exactly 8 bytes, so array() returns the full encoding.
		return buf.array();
	}
	
	public static final byte[] toByte(boolean val) {
		return new byte[] {((byte) (val ? 1 : 0))};
	}

	public static final void toByte(boolean val, byte[] bytes, int index) throws IllegalArgumentException {
		if (bytes.length <= index) {
			throw new IllegalArgumentException("Array must be greater than index to convert boolean");
		} else {
			bytes[index] = (byte) (val ? 1 : 0);
		}
	}

	public static final byte[] toByte(float value, ByteOrder order) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(order);
		bb.putFloat(value);
		return bb.array();
	}
	
	public static final byte[] toByte(long value, ByteOrder order) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(order);
		bb.putLong(value);
		return bb.array();
	}

	public static final void toByte(long value, byte[] bytes, int offset, ByteOrder order) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(order);
		bb.putLong(value);
		((Buffer) bb).rewind();
		// The rewind above is needed because putLong left the position at 8; a destination shorter
		// than offset+8 throws ArrayIndexOutOfBoundsException in this loop.
		for (int i = offset; i < offset + 8; i++) {
			bytes[i] = bb.get();
		}
	}

	public static final byte[] toByte(int value, ByteOrder order) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(order);
		buf.putInt(value);
		return buf.array();
	}
	
	public static final void toByte(int value, byte[] bytes, int index, ByteOrder order) throws IllegalArgumentException {
		// index+3 must be a valid position, so with a 4-byte array only index 0 passes.
		if (bytes.length <= index + 3) {
			throw new IllegalArgumentException("Array must be at least 4 greater than index in length to convert integer");
		} else {
			ByteBuffer buf = ByteBuffer.allocate(4);
			buf.order(order);
			buf.putInt(value);
			((Buffer) buf).rewind();
			buf.get(bytes, index, 4);
		}
	}
	
	public static final byte[] toByte(short value, ByteOrder order) {
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.order(order);
		buf.putShort(value);
		return buf.array();
	}
	
	public static final void toByte(short value, byte[] bytes, int index, ByteOrder order) throws IllegalArgumentException {
		if (bytes.length <= index + 1) {
			throw new IllegalArgumentException("Array must be at least 2 greater than index in length to convert short");
		} else {
			ByteBuffer buf = ByteBuffer.allocate(2);
			buf.order(order);
			buf.putShort(value);
			((Buffer) buf).rewind();
			buf.get(bytes, index, 2);
		}
	}

	public static final byte[] toByte(byte value) {
		return new byte[] {value};
	}

	public static final void toByte(byte value, int index, byte[] bytes) throws IllegalArgumentException {
		if (bytes.length <= index) {
			throw new IllegalArgumentException("Array must be at least 1 in length to convert byte");
		} else {
			bytes[index] = value;
		}
	}

	public static final byte[] toByte(char value, ByteOrder order) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(order);
		bb.putChar(value);
		return bb.array();
	}

	public static final void toByte(char value, byte[] bytes, int index, ByteOrder order) throws IllegalArgumentException {
		if (bytes.length <= index + 1) {
			throw new IllegalArgumentException("Array must be at least 1 in length to convert character");
		} else {
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.order(order);
			bb.putChar(value);
			((Buffer) bb).rewind();
			bb.get(bytes, index, 2);
		}
	}
		
	public static final byte[] toByte(String value) throws UnsupportedEncodingException {
		// Encodes as UTF-8, so one char may take several bytes: "a" gives 1 byte and "é" gives 2.
		byte[] c = value.getBytes("UTF8");
		ByteBuffer buf = ByteBuffer.allocate(c.length);
		for (int i = 0; i < c.length; i++) {
			buf.put(c[i]);
		}
		return buf.array();
	}
	
	public static final byte[] toByte(long[] values) {
		ByteBuffer bb = ByteBuffer.allocate(values.length * 8);
		for (long temp : values) {
			bb.putLong(temp);
		}
		return bb.array();
	}

	public static final byte[] toByte(int[] values) {
		ByteBuffer bb = ByteBuffer.allocate(values.length * 4);
		// Always big-endian: {1, 258} gives 0,0,0,1,0,0,1,2.
		for (int temp : values) {
			bb.putInt(temp);
		}	
		return bb.array();		
	}

	public static final byte[] toByte(short[] values) {
		ByteBuffer buf = ByteBuffer.allocate(values.length * 2);
		// The short view shares buf's content and its big-endian order, so shorts written through
		// it land in buf.array(), which returns the whole backing array whatever the position.
		ShortBuffer shortBuf = buf.asShortBuffer();
		shortBuf.put(values);
		((Buffer) buf).rewind();
		return buf.array();
	}

	public static final byte[] toByte(char[] values) {
		ByteBuffer buf = ByteBuffer.allocate(values.length * 2);
		CharBuffer charBuf = buf.asCharBuffer();
		charBuf.put(values);
		((Buffer) buf).rewind();
		return buf.array();
	}
	
	public static final byte[] toByte(boolean[] values) {
		ByteBuffer buf = ByteBuffer.allocate(values.length);
		for (boolean b : values) {
			buf.put((byte) (b ? 1 : 0));
		}
		((Buffer) buf).rewind();
		return buf.array();
	}

	public static final byte[] toByte(double[] values) {
		ByteBuffer buf = ByteBuffer.allocate(values.length * 8);
		DoubleBuffer dbuff = buf.asDoubleBuffer();
		dbuff.put(values);
		((Buffer) buf).rewind();
		return buf.array();
	}

	public static final byte[] toByte(float values[]) {
		ByteBuffer buf = ByteBuffer.allocate(values.length * 4);
		FloatBuffer fbuff = buf.asFloatBuffer();
		fbuff.put(values);
		((Buffer) buf).rewind();
		return buf.array();
	}

}
