/*
 * Caches values with a per-entry timestamp taken at put time and a single expiry applied to every
 * entry. Expired entries are only noticed and removed when get reads them; nothing sweeps them in
 * the background.
 */
package kd.bos.fileservice.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按时间控制过期的缓存，过期条目在读取时被移除。
 *
 * @param <T>
 */
public class TimeCachedMap<T> {
	private Map<Object, VItem> table = new ConcurrentHashMap<Object, VItem>();
	private long expirationMillis;

    public TimeCachedMap(int expirationSecs) {
    	// Multiplies as long, so large second values do not overflow int arithmetic.
    	expirationMillis = expirationSecs * 1000l;
    }

    private class VItem {
		private long stime;
    	private T value;
    	VItem(T value) {
    		this.value = value;
    		stime = System.currentTimeMillis();
    	}
    }

    public T get(Object key) {
    	VItem item = table.get(key);
    	if (item != null) {
    		// Uses strictly greater, so with a 60-second expiry an entry read exactly 60000 ms
    		// after its put is still returned.
    		if (System.currentTimeMillis() - item.stime > expirationMillis ) {
    			// Removing only if the mapping is still this item keeps a newer value, put
    			// concurrently under the same key, from being dropped.
    			table.remove(key, item);
    			return null;
    		}
    		return item.value;
    	}
    	return null;
    }

    public void put(Object key, T value) {
    	// Replacing a key restarts its expiry clock.
    	table.put(key, new VItem(value));
    }

    public Object remove(Object key) {
    	return table.remove(key);
    }

    /**
     * clean up
     */
    public void cleanup() {
		table.clear();
    }
}
