/*
 * Keeps pages in an LRU cache keyed by offset, holding at most 10 entries before the least
 * recently used is evicted.
 */
package com.linecorp.moments.ui.common.adapter;

import android.support.v4.util.LruCache;

import java.util.Map;
import java.util.Set;

public class PageCache {

    private final LruCache<Long, Object> fCaches = new LruCache<Long, Object>(10);

    public Object getPage(Long key) {
        return fCaches.get(key);
    }

    public void putPageCache(Long key, Object obj) {
        fCaches.put(key, obj);
    }

    public void evictAll() {
        fCaches.evictAll();
    }

    public Set<Long> keySet() {
        Map<Long, Object> snapshot = fCaches.snapshot();
        // Returns null rather than an empty set when nothing is cached.
        return snapshot.isEmpty() ? null : snapshot.keySet();
    }

    public Map<Long, Object> snapshot() {
        return fCaches.snapshot();
    }

}
