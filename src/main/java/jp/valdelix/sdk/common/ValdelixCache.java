package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory object cache for the process lifetime. Values are stored as they are (no copy, type
 * kept); an entry may expire after a number of seconds.
 */
public class ValdelixCache {

	private static class Entry {
		final Object value;
		/** System.currentTimeMillis() after which the entry is gone; Long.MAX_VALUE: never. */
		final long expireAt;

		Entry(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}
	}

	private static final Map<String, Entry> cache = new HashMap<String, Entry>();

	/** Returns null when the key is missing or its entry has expired. */
	public static synchronized Object getCache(String key) {
		Entry e = cache.get(key);
		if (e == null) {
			return null;
		}
		// The check is strictly greater, so an entry is still returned in the millisecond it
		// expires. Expired entries are removed only when they are read.
		if (System.currentTimeMillis() > e.expireAt) {
			cache.remove(key);
			return null;
		}
		return e.value;
	}

	/** Stores without expiry. */
	public static synchronized void setCache(String key, Object value) {
		cache.put(key, new Entry(value, Long.MAX_VALUE));
	}

	/** Stores for expireSeconds seconds. */
	public static synchronized void setCache(String key, Object value, long expireSeconds) {
		// Example: 300 seconds stored at time T expire at T + 300000 ms. With 0 seconds the entry
		// is readable only in the same millisecond.
		cache.put(key, new Entry(value, System.currentTimeMillis() + expireSeconds * 1000L));
	}

	public static synchronized void removeCache(String key) {
		cache.remove(key);
	}
}
