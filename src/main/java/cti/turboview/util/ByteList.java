/*
 * Growable byte buffer that appends primitives in a chosen byte order and reads them back by byte
 * offset. Each append first calls checkSize to grow the ByteBuffer, then writes at its position,
 * which stays equal to size. removeRange and discardBytes shift the remaining bytes to offset 0
 * and leave the position at the new size.
 */
package cti.turboview.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteList {

	private ByteBuffer bytes;
	private int size;
	private int expansionFactor = 2;
	
	public ByteList(ByteOrder order, int capacity) {
		bytes = ByteBuffer.allocate(capacity);
		bytes.order(order);
		size = 0;
	}
	
	public ByteList(ByteOrder order) {
		this(order, 10);
	}
	/**
	 * index is a byte offset into the buffer, not an element number.
	 */
	public long getLong(int index) {
		return bytes.getLong(index);
	}

	public int getInt(int index) {
		return bytes.getInt(index);
	}
	
	public short getShort(int index) {
		return bytes.getShort(index);
	}
	
	public char getChar(int index) {
		return bytes.getChar(index);
	}
	
	public byte getByte(int index) {
		return bytes.get(index);
	}
	
	public boolean getBoolean(int index) {
		return bytes.get(index) == 1;
	}
	
	public void addLong(long value) {
		// checkSize must run before size grows, because growth copies the first size bytes through
		// array(); counting the new bytes first would carry unwritten bytes into the copy and the
		// write position.
		checkSize(8);
		size += 8;
		bytes.putLong(value);
	}
	
	public void addInt(int i) {
		checkSize(4);
		size += 4;
		bytes.putInt(i);
	}
	
	public void addShort(short s) {
		checkSize(2);
		size += 2;
		bytes.putShort(s);
	}
	
	public void addChar(char c) {
		checkSize(2);
		size += 2;
		bytes.putChar(c);
	}
	
	public void addByte(byte b) {
		checkSize(1);
		size += 1;
		bytes.put(b);
	}
	
	public void addBoolean(boolean b) {
		checkSize(1);
		size += 1;
		bytes.put((byte) (b? 1 : 0));
	}
	
	public void checkSize(int n) {
		if (bytes.remaining() < n) {
			ensureCapacity(n);
		}
	}
	
	/**
	 * Doubles until the capacity covers the old capacity plus n, then copies the written bytes
	 * into a buffer of the same order whose position ends at size; a full capacity-10 list adding
	 * 1 byte grows to 20.
	 */
	private void ensureCapacity(int n) {
		int capacity = Math.max(bytes.capacity(), 1); // an empty buffer still grows
		for (; capacity < bytes.capacity() + n; capacity *= expansionFactor) {}
		byte[] ary = array();
		ByteBuffer buf = ByteBuffer.allocate(capacity);
		buf.order(bytes.order());
		buf.put(ary);
		bytes = buf;
	}
	
	public void addRange(byte[] src, int srcOffset, int byteCount) {
		checkSize(byteCount);
		size += byteCount;
		bytes.put(src, srcOffset, byteCount);
	}

	public void addRange(byte[] b) {
		addRange(b, 0, b.length);
	}
	
	public int size() {
		return size;
	}
	
	/**
	 * Moves the first length bytes into dst, then copies the following bytes back to offset 0;
	 * {1,2,3,4} with length 1 gives dst[0]=1 and leaves {2,3,4}, size 3.
	 */
	public void removeRange(byte[] dst, int length) {
		((Buffer) bytes).rewind();
		bytes.get(dst, 0, length);
		size -= length;
		byte[] copy = new byte[size()];
		bytes.get(copy, 0, size());
		((Buffer) bytes).rewind();
		bytes.put(copy);
	}
	
	public void copyRange(byte[] dst, int length) {
		// Copies the first length bytes without changing the write position
		int position = bytes.position();
		((Buffer) bytes).rewind();
		bytes.get(dst, 0, length);
		((Buffer) bytes).position(position);
	}
	
	/**
	 * Shifts within the backing array itself; moving toward offset 0 reads each byte before it is
	 * overwritten.
	 */
	public void discardBytes(int n) {
		byte[] copy = bytes.array();
		size -= n;
		((Buffer) bytes).rewind();
		bytes.put(copy, n, size);
	}
	
	public byte[] array() {
		byte[] copy;
		// When the buffer is exactly full, the backing array itself is returned, so writes to it
		// change the list.
		if (bytes.capacity() == size) {
			copy = bytes.array();
		} else {
			copy = new byte[size()];
			System.arraycopy(bytes.array(), 0, copy, 0, copy.length);
		}
		return copy;
	}
	
	/**
	 * Nine zeros plus 1..20 grow the capacity from 10 to 20 and then to 40, for a size of 29.
	 * Discarding 3 leaves 26 bytes, and the copy prints six zeros then 1..4.
	 */
	public static void main(String[] args) {
		ByteList list = new ByteList(ByteOrder.LITTLE_ENDIAN);
		byte[] toAdd = new byte[9];
		list.addRange(toAdd);
		for (int i = 0; i < 20; i++) {
			list.addByte((byte) (i + 1));
		}
		
		System.out.println("Size = " + list.size());
		list.discardBytes(3);
		System.out.println("Size now = " + list.size());
		byte[] ary = list.array();
		for (byte b : ary) {
			System.out.println(b);
		}
		
		byte[] dst = new byte[10];
		list.copyRange(dst, dst.length);
		System.out.println("Copied 10 bytes:");
		for (int i = 0; i < dst.length; i++) {
			System.out.print(dst[i] + " ");
		}
		System.out.println();
		System.out.println("ByteList size=" + list.size());
		
	}
}
