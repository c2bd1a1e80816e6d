package cti.turboview.util;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Random;

/**
 * BoundedCircularBuffer
 *
 * @param <T> of BoundedCircularBuffer
 */
public class BoundedCircularBuffer<T> {

	/**
	 * Static, so it is shared by every instance. Only Consumer and Producer use it, and the buffer
	 * methods themselves take no lock.
	 */
	private static final Object lock = new Object();
	private float expandFactor;
	private T[] buffer;
	private int writePosition;
	private int readPosition;
	private int maxSize;

	public BoundedCircularBuffer( int initialSize, int maxSize ) {
		if ( initialSize < 0 ) {
			throw new IllegalArgumentException( "Initial size cannot be less than 0." );
		}
		else if ( maxSize < 0 ) {
			throw new IllegalArgumentException( "Max size cannot be less than 0." );
		}
		else if ( initialSize > maxSize ) {
			throw new IllegalArgumentException( "Maximum size cannot be less than initial size." );
		}

		this.expandFactor = 1.5f;
		// One slot always stays empty so that read == write means empty. An array of n + 1 holds
		// at most n items, and initialSize 0 gives length 1, which holds nothing until it grows.
		this.buffer = (T[]) new Object[initialSize + 1];
		this.writePosition = 0;
		this.readPosition = 0;
		// Stored plus one to count the empty slot, e.g. 1000 becomes 1001. maximumCapacity
		// subtracts it back.
		this.maxSize = maxSize + 1;
	}

	/**
	 * Copies the slot references, so both buffers hold the same element objects but have separate
	 * arrays.
	 */
	@SuppressWarnings("unchecked")
	public BoundedCircularBuffer( BoundedCircularBuffer<T> circularBuffer ) {
		this.buffer = (T[]) new Object[circularBuffer.buffer.length];
		for( int i = 0; i < circularBuffer.buffer.length; i++ ) {
			this.buffer[i] = circularBuffer.buffer[i];
		}
		this.expandFactor = circularBuffer.expandFactor;
		this.maxSize = circularBuffer.maxSize;
		this.readPosition = circularBuffer.readPosition;
		this.writePosition = circularBuffer.writePosition;
	}

	public static final <T> BoundedCircularBuffer<T> wrap( T[] ary, int initialSize, int maxSize ) {
		return wrap( ary, 0, ary.length, initialSize, maxSize );
	}

	public static final <T> BoundedCircularBuffer<T> wrap( T[] ary, int off, int len, int initialSize, int maxSize ) {
		final BoundedCircularBuffer<T> buffer = new BoundedCircularBuffer<T>( initialSize, maxSize );
		buffer.write( ary, off, len );
		return buffer;
	}

	public void clear() {
		// Nulls every slot so the buffer no longer holds references to removed items.
		Arrays.fill( this.buffer, null );
		this.writePosition = 0;
		this.readPosition = 0;
	}

	/**
	 * copy must be exactly size() long. Items are copied in read order without being consumed.
	 */
	public void toArray( T[] copy ) throws NullPointerException, IllegalArgumentException {
		if ( copy == null ) {
			throw new NullPointerException( "Cannot copy to null array." );
		}
		else if ( copy.length != size() ) {
			throw new IllegalArgumentException( "Array must be the same length as this buffer" );
		}

		// read position has looped around end of buffer to begining and still needs
		// to fill whatever item that still exists from end to --> start.
		if ( this.writePosition < this.readPosition ) {

			final int tillEnd = this.buffer.length - this.readPosition;
			System.arraycopy( this.buffer, this.readPosition, copy, 0, tillEnd );
			System.arraycopy( this.buffer, 0, copy, tillEnd, this.writePosition );
		}
		else {
			System.arraycopy( this.buffer, this.readPosition, copy, 0, this.writePosition - this.readPosition );
		}
	}

	@SuppressWarnings("unchecked")
	private final void expandArray( int size ) {
		// Grows the length by 1.5 repeatedly until it reaches size or maxSize, then clamps to
		// maxSize. Example: length 11 needing 12 gives 16.5, so the new array is 16. The result
		// must exceed size to keep the empty slot, otherwise it throws.
		double tempSize = this.buffer.length * this.expandFactor;

		// loops if still not ready to store desired size and limit is not met
		while( tempSize < size && tempSize < this.maxSize ) {
			tempSize *= this.expandFactor;
		}

		// clamp to the maximum size
		if ( tempSize > this.maxSize ) {
			tempSize = this.maxSize;
		}

		// if we really still cant expand this, throw exception
		if ( tempSize <= size ) {
			throw new BufferOverflowException();
		}

		// copy all elements from occupied space to new array.
		final Object[] copy = new Object[(int) tempSize];

		// read position has looped around end of buffer to begining and still needs
		// to fill whatever item that still exists from end to --> start.
		if ( this.writePosition < this.readPosition ) {

			final int tillEnd = this.buffer.length - this.readPosition;
			System.arraycopy( this.buffer, this.readPosition, copy, 0, tillEnd );
			System.arraycopy( this.buffer, 0, copy, tillEnd, this.writePosition );
		}
		else {
			System.arraycopy( this.buffer, this.readPosition, copy, 0, this.writePosition - this.readPosition );
		}

		// update for new array
		this.writePosition = size();
		this.readPosition = 0;
		this.buffer = (T[]) copy;
	}

	public boolean isEmpty() {
		return this.readPosition == this.writePosition;
	}

	public int size() {
		if ( this.readPosition == this.writePosition ) {
			return 0;
		}

		// add current mapped from end to write plus rest to write position offset from 0
		else if ( this.readPosition > this.writePosition ) {
			// Wrapped case, e.g. length 11, read 8, write 3 gives (11 - 8) + 3 = 6.
			return ( this.buffer.length - this.readPosition ) + this.writePosition;
		}

		// only has rest to write position offset from read position.
		return this.writePosition - this.readPosition;
	}

	public int remaining() {
		// Example: stored maxSize 1001 with 10 items gives 1001 - 10 - 1 = 990.
		return this.maxSize - size() - 1;
	}

	public T read() throws BufferUnderflowException {
		if ( this.readPosition == this.writePosition ) {
			throw new BufferUnderflowException();
		}

		final T t = this.buffer[this.readPosition];
		// The slot is nulled so the buffer keeps no reference. The read position wraps to 0 at the
		// end of the array.
		this.buffer[this.readPosition] = null;
		this.readPosition++;
		if ( this.readPosition == this.buffer.length ) {
			this.readPosition = 0;
		}

		return t;
	}

	/**
	 * Read the expected amount from the buffer into the given array.
	 * 
	 * @param ary <code>T</code> to write the results to
	 * @return array if found items
	 * @throws BufferUnderflowException if not enough items are available
	 */
	public T[] read( T[] ary ) throws BufferUnderflowException {
		return read( ary, 0, ary.length );
	}

	/**
	 * Throws BufferUnderflowException when the positions show too few items for len. Consumed
	 * slots are nulled.
	 */
	public T[] read( T[] ary, int off, int len ) throws BufferUnderflowException {
		// size is either till the end of the array from read position or to
		// the end of what we really want to read.
		if ( this.readPosition + len >= this.buffer.length ) {

			if ( this.writePosition >= this.readPosition ) {
				throw new BufferUnderflowException();
			}

			// mod it so we know what the end position we need once added to 0
			final int newPos = ( this.readPosition + len ) % this.buffer.length;
			if ( this.writePosition < newPos ) {
				throw new BufferUnderflowException();
			}

			// read what remains till the end of the array
			System.arraycopy( this.buffer, this.readPosition, ary, off, this.buffer.length - this.readPosition );

			// read whatever else is till the write-pos
			System.arraycopy( this.buffer, 0, ary, off + this.buffer.length - this.readPosition, newPos );

			// clear out array for java gc
			Arrays.fill( this.buffer, this.readPosition, this.buffer.length, null );
			Arrays.fill( this.buffer, 0, newPos, null );

			// update read position
			this.readPosition = newPos;

		}
		// otherwise, inside this scope, we are safe as long
		// as our read doesn can be contained
		else {
			final int comp = this.readPosition + len;

			// if write goes till end, or all fits in read region, we can read it.
			if ( this.readPosition <= this.writePosition && this.writePosition < comp ) {
				throw new BufferUnderflowException();
			}

			System.arraycopy( this.buffer, this.readPosition, ary, off, len );
			Arrays.fill( this.buffer, this.readPosition, comp, null );
			this.readPosition += len;
		}

		return ary;
	}

	/**
	 * Same checks and copies as the bulk read, but positions and slots are left unchanged.
	 */
	public T[] peek( T[] ary, int off, int len ) throws BufferUnderflowException {
		// size is either till the end of the array from read position or to
		// the end of what we really want to read.
		if ( this.readPosition + len >= this.buffer.length ) {

			if ( this.writePosition >= this.readPosition ) {
				throw new BufferUnderflowException();
			}

			// mod it so we know what the end position we need once added to 0
			final int newPos = ( this.readPosition + len ) % this.buffer.length;
			if ( this.writePosition < newPos ) {
				throw new BufferUnderflowException();
			}

			// read what remains till the end of the array
			System.arraycopy( this.buffer, this.readPosition, ary, off, this.buffer.length - this.readPosition );

			// read whatever else is till the write-pos
			System.arraycopy( this.buffer, 0, ary, off + this.buffer.length - this.readPosition, newPos );

		}
		else {
			final int comp = this.readPosition + len;

			// if write goes till end, or all fits in read region, we can read it.
			if ( this.readPosition <= this.writePosition && this.writePosition < comp ) {
				throw new BufferUnderflowException();
			}

			System.arraycopy( this.buffer, this.readPosition, ary, off, len );
		}

		return ary;
	}

	public void write( T t ) throws BufferOverflowException {
		// if the next write would reach the read position, grow the array first.
		if ( full() ) {
			expandArray( size() + 1 );
		}

		this.buffer[this.writePosition] = t;
		this.writePosition++;

		if ( this.writePosition == this.buffer.length ) {
			this.writePosition = 0;
		}
	}

	private boolean full() {
		int temp = this.writePosition + 1;
		if ( temp >= this.buffer.length ) {
			temp = 0;
		}

		return ( temp == this.readPosition || ( this.writePosition == this.buffer.length && this.readPosition == 0 ) );
	}

	/**
	 * This value is max-length - 1 as one slot must exists for the buffer to function.
	 * 
	 * @return integer specifying the current max length length that the buffer can become.
	 */
	public int maximumCapacity() {
		return this.maxSize - 1;
	}

	public void write( T[] ary ) throws BufferOverflowException {
		write( ary, 0, ary.length );
	}

	/**
	 * Copies len items from ary starting at off, growing the array when they would reach the read
	 * position.
	 */
	public void write( T[] ary, int off, int len ) throws BufferOverflowException {
		int size = len;
		System.out.println( "Write(): size=" + size );

		// if not at the end yet, we can write till the end 
		// until we have no more array left.
		if ( this.writePosition + size < this.buffer.length ) {
			// if we cant copy it all - we must expand
			// obviously, the read is after write pos
			// so our max extent is read - 1.
			if ( this.writePosition < this.readPosition && this.writePosition + size >= this.readPosition ) {
				expandArray( size() + size );
				System.arraycopy( ary, off, this.buffer, this.writePosition, len );
				this.writePosition += size;
			}
			else {
				System.arraycopy( ary, off, this.buffer, this.writePosition, len );
				this.writePosition += size;
			}
		}

		// the write reaches the end of the array and has to wrap around to the start,
		// where it may over-write our read.
		else {

			// if we can finnish writing with the current array
			// without over-writing, we fill it till end~0 <--> 0~readpos -1
			// obviously we leave a one slot padding
			final int tillEnd = this.buffer.length - this.writePosition;
			final int newPos = ( size - tillEnd );

			// we could still store it....ie the mapped position from end fits in the remaining free slots.
			if ( this.readPosition <= this.writePosition && this.readPosition > newPos ) {

				System.arraycopy( ary, off, this.buffer, this.writePosition, tillEnd );
				System.arraycopy( ary, off + tillEnd, this.buffer, 0, newPos );
				this.writePosition = newPos;
			}
			else {
				expandArray( size() + size );
				System.arraycopy( ary, off, this.buffer, this.writePosition, size );
				this.writePosition = ( this.writePosition + size ) % this.buffer.length;
			}
		}
	}

	/**
	 * This value is max-length - 1 as one slot must exists for the buffer to function. This value will change
	 * based on current size of the buffer.
	 * 
	 * @return integer specifying the current max length of the of the buffer (based on just the increase
	 * of the buffer not including its boundary).
	 */
	public int capacity() {
		// The array length minus the empty slot, e.g. length 11 gives 10.
		return this.buffer.length - 1;
	}

	/**
	 * Runs forever. Every 2.5 s it moves the oldest item to the back, and on every 11th pass it
	 * also appends 10.
	 */
	public static void main( String[] args ) {
		final BoundedCircularBuffer<Integer> b = new BoundedCircularBuffer<Integer>( 10, 1000 );

		Integer[] ary = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		b.write( ary, 0, 10 );
		System.out.println( b );

		int count = 0;
		while( true ) {
			count++;
			final Integer value = b.read();
			b.write( value );
			System.out.println( b );
			if ( count % 11 == 0 ) {
				b.write( 10 );
			}
			try {
				Thread.sleep( 2500 );
			}
			catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
	}

	private static int getRandom( int max ) {
		// Range is 1 to max inclusive, e.g. 20 gives 1 to 20.
		return (int) ( ( Math.random() * max ) + 1 );
	}

	private static int getRandom( int min, int max ) {
		// Range is min to max inclusive.
		return (int) ( ( Math.random() * ( max - min + 1 ) ) + min );
	}

	@Override
	public String toString() {
		return "BoundedCircularBufferArray[read=" + this.readPosition + ", write=" + this.writePosition + ", size=" + size() + ", remaining=" + remaining()
			+ ", current_capacity=" + capacity() + "]";
	}

	/**
	 * Waits with a 1 s timeout and checks size again, so a missed notify only delays the read.
	 */
	private static class Consumer implements Runnable{

		BoundedCircularBuffer<Integer> buffer;
		boolean active = true;

		@Override
		public void run() {
			while( this.active ) {
				Integer[] ary = new Integer[BoundedCircularBuffer.getRandom( 20 )];
				System.out.println( "Need " + ary.length + " units" );
				while( this.buffer.size() < ary.length ) {
					synchronized( BoundedCircularBuffer.lock ) {
						try {
							BoundedCircularBuffer.lock.wait( 1000 );
						}
						catch( InterruptedException e ) {
							e.printStackTrace();
						}
					}
				}
				System.out.println( "Have " + this.buffer.size() + " units, remove " + ary.length );
				this.buffer.read( ary );

				try {
					Thread.sleep( 7000 );
				}
				catch( InterruptedException e ) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Writes 1 to 100 null Integers under the lock, then notify wakes a single waiting thread.
	 */
	private static class Producer implements Runnable{

		BoundedCircularBuffer<Integer> buffer;
		Random random = new Random();
		boolean active = true;

		@Override
		public void run() {
			while( this.active ) {
				int amount = BoundedCircularBuffer.getRandom( 100 );
				Integer[] ary = new Integer[amount];

				synchronized( BoundedCircularBuffer.lock ) {
					this.buffer.write( ary );
					System.out.println( "Add " + ary.length + " units, total= " + this.buffer.size() + " internal = " + this.buffer.capacity() );
					BoundedCircularBuffer.lock.notify();
				}

				try {
					Thread.sleep( 5000 );
				}
				catch( InterruptedException e ) {
					e.printStackTrace();
				}
			}
		}
	}
}
