/*
 * A lazily created single cache maps string ids to SpriteImageHandler instances without keeping
 * them alive. The WeakHashMap holds keys weakly and values through WeakReference, so an entry
 * disappears once nothing else references it strongly.
 */
package com.linecorp.moments.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class SpriteImageCache {


    private static SpriteImageCache sInstance;
    private WeakHashMap<String, WeakReference<SpriteImageHandler>> fCache;

    private SpriteImageCache() {
        fCache = new WeakHashMap<>();
    }

    public static SpriteImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new SpriteImageCache();
        }
        return sInstance;
    }

    public SpriteImageHandler get(String id) {
        WeakReference<SpriteImageHandler> ret = fCache.get(id);
        // Returns null both for an unknown id and for a handler that has already been collected.
        return ret == null ? null : ret.get();
    }

    public void put(String id, SpriteImageHandler soundProvider) {
        fCache.put(id, new WeakReference<>(soundProvider));
    }
}
