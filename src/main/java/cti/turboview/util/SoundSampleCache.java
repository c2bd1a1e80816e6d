package cti.turboview.util;

import java.util.HashMap;

/**
 * Class that holds buffers of short values for caching sound sample data.
 */
public final class SoundSampleCache {
	// don't allow instances
	private SoundSampleCache() {}
	
	/**
	 * Holds the caches for short[]s.
	 */
	private final static HashMap<Integer, Cache< short[] >> shorts = new HashMap<>(5);
	
	/**
	 * Adds a short[] to the cache. 
	 * 
	 * @param c the short array.
	 */
	public final static synchronized void add(short[] c) {
		// Buffers are grouped by exact length, and the first add of a length creates its Cache
		// with 20. Both methods lock the class, so map access is serialized.
		Cache<short[]> cache = shorts.get(c.length);
		
		// allocate a new cache for this size if needed
		if(cache == null) {
			cache = new Cache<short[]>(20);
			shorts.put(c.length, cache);
		}
		
		cache.add(c);
	}
	
	/**
	 * Retrieves a short[] from the cache. If there are no existing short[] of that
	 * size, a new one is created. There are no guarantees as the data of the short[], so treat it
	 * as though you had allocated it yourself.
	 * 
	 * @param size the length of the buffer
	 * 
	 * @return the short[] of the desired size.
	 */
	public final static synchronized short[] remove(int size) {
		Cache<short[]> cache = shorts.get(size); 
		
		// Until a buffer of this length has been added, every call allocates a new zeroed array.
		return cache == null ? new short[size] : cache.remove();
	}
}
