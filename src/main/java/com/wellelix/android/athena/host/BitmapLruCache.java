/*
 * Keeps Bitmaps keyed by string and evicts the least recently accessed entry once the count passes
 * the limit given at construction. The public methods are synchronized because the access-ordered
 * map changes its order even on reads.
 */
package com.wellelix.android.athena.host;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU cache that stores Bitmap objects. <br/>
 */
class BitmapLruCache
{
	// member variables
	private LruMap cache = null;
	
	/**
	 * Default Constructor <br/>
	 */
	public BitmapLruCache(int maxSize)
	{
		// allocate the cache
		cache = new LruMap(maxSize);
	}
	
	/**
	 * get a bitmap from the cache <br/>
	 */
	public synchronized Bitmap get(String key)
	{
		return cache.get(key);
	}
	
	/**
	 * put a bitmap into the cache. <br/>
	 */
	public synchronized void put(String key, Bitmap value)
	{
		cache.put(key, value);
	}
	
	/**
	 * remove a bitmap from the cache. <br/>
	 */
	public synchronized void remove(String key)
	{
		cache.remove(key);
	}
	
	/**
	 * Passing true as the third constructor argument makes the map access-ordered, so each
	 * successful get moves that entry to the tail and the head is always the least recently used
	 * entry.
	 */
	private static class LruMap extends LinkedHashMap<String, Bitmap>
	{
		// member variables
		private int maxSize = 0;
		
		/**
		 * Constructor <br/>
		 */
		public LruMap(int _maxSize)
		{
			// LinkedHashMap last parameter handles "least recently used" order
			super(16, 0.75f, true);
			
			// store the max size
			maxSize = _maxSize;
		}
		
		/**
		 * remove the eldest entry
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
		{
			// Called after each put. With maxSize 2, inserting a third key drops the head entry.
			// With a maxSize of 0 or less, each new entry is removed right after it is inserted.
			return this.size() > maxSize;
		}
		
	}
}
