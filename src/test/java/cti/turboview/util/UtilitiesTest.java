package cti.turboview.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.BufferUnderflowException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.Test;

import cti.turboview.data.Constants;
import test.DefaultRunnable;

/** The utilities' own rules: CRC, colours, the circular buffer, MAC parsing, the byte list and the runnable. */
public class UtilitiesTest {

	@Test
	public void crcIsTheStandardCrc32() {
		byte[] data = "123456789 and some bytes above 0x7F: \u00e9\u00ff".getBytes(StandardCharsets.UTF_8);
		CRC32 expected = new CRC32();
		expected.update(data);
		assertEquals((int) expected.getValue(), CRC.ComputeCRC(data));
	}

	@Test
	public void colourComponentsLandInTheirBytes() {
		assertEquals(0xFF123456, ColorUtil.setRed(0xFF003456, 0x12));
		assertEquals(0xFF123456, ColorUtil.setGreen(0xFF120056, 0x34));
	}

	@Test
	public void interpolationWeighsTheSegmentThePercentageFallsIn() {
		int black = 0xFF000000, white = 0xFFFFFFFF, red = 0xFFFF0000;
		// Halfway through the second of two segments: half white, half red.
		assertEquals(0xFFFE7F7F, ColorUtil.linearInterpolateRGBColor(0.75f, black, white, red));
		// Positions 0, 0.25 and 1: 0.625 is halfway from 0.25 to 1.
		assertEquals(0xFFFE7F7F, ColorUtil.linearInterpolateRGBColor(0.625f, new int[] { black, white, red }, new float[] { 0f, 0.25f, 1f }));
		// Squared weights of the local share: a quarter of white and a quarter of red.
		assertEquals(0xFF7E3F3F, ColorUtil.exponentialInterpolateRGBColor(0.75f, black, white, red));
	}

	@Test
	public void circularBufferWritesAndReadsAcrossTheEndAtOffsets() {
		BoundedCircularBuffer<Integer> b = new BoundedCircularBuffer<Integer>(5, 5);
		b.write(new Integer[] { 1, 2, 3, 4 });
		b.read(new Integer[3]);
		// From offset 1, four items: two up to the end of the array, two from its start.
		b.write(new Integer[] { 0, 5, 6, 7, 8 }, 1, 4);
		Integer[] peeked = new Integer[8];
		b.peek(peeked, 2, 5);
		assertArrayEquals(new Integer[] { null, null, 4, 5, 6, 7, 8, null }, peeked);
		Integer[] read = new Integer[8];
		b.read(read, 1, 5);
		assertArrayEquals(new Integer[] { null, 4, 5, 6, 7, 8, null, null }, read);
		try {
			b.read(new Integer[1]);
			fail("read from an empty buffer");
		} catch (BufferUnderflowException expected) {
		}
		// A write that ends exactly at the end of the array, then reads at an offset.
		BoundedCircularBuffer<Integer> c = new BoundedCircularBuffer<Integer>(4, 4);
		c.write(new Integer[] { 1, 2, 3, 4 });
		c.read(new Integer[2]);
		c.write(new Integer[] { 5 });
		c.write(new Integer[] { 6 });
		Integer[] one = new Integer[2];
		assertArrayEquals(new Integer[] { null, 3 }, c.peek(one, 1, 1));
		Integer[] first = new Integer[2];
		assertArrayEquals(new Integer[] { null, 3 }, c.read(first, 1, 1));
		assertArrayEquals(new Integer[] { 4, 5, 6 }, c.read(new Integer[3]));
	}

	@Test
	public void macAddressOctetsAboveSevenFParse() {
		assertArrayEquals(new byte[] { 0x00, 0x19, (byte) 0xB9, (byte) 0xFB, (byte) 0xC4, (byte) 0xD1 }, Constants.parseMacAddress("00:19:B9:FB:C4:D1", ":"));
	}

	@Test(timeout = 5000)
	public void byteListWithNoRoomGrows() {
		ByteList list = new ByteList(ByteOrder.BIG_ENDIAN, 0);
		list.addByte((byte) 7);
		assertEquals(7, list.getByte(0));
	}

	@Test
	public void runnableWorksUntilClosed() throws Exception {
		int[] calls = new int[1];
		DefaultRunnable r = new DefaultRunnable() {
			@Override
			public boolean work() {
				calls[0]++;
				return true;
			}
		};
		Thread t = new Thread(r);
		t.start();
		Thread.sleep(100);
		r.close();
		t.join(2000);
		assertEquals(false, t.isAlive());
		assertEquals(true, calls[0] > 0);
	}
}
