package com.pelvobex.android.postagram.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most maxEntries entries. get and put count as a use, and putting past the capacity
 * evicts the least recently used entry through entryEvicted. Safe to share between threads.
 */
public class LruCache<K, V> {

	private final LinkedHashMap<K, V> mMap;

	public LruCache(final int maxEntries) {
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				if (size() > maxEntries) {
					entryEvicted(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	/**
	 * Called with the entry that was just dropped to make room.
	 */
	protected void entryEvicted(K key, V value) {
	}
}
