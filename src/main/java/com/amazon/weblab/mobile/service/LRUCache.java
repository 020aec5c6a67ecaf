package com.amazon.weblab.mobile.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a number of entries, dropping the least recently used one first. Not
 * thread safe.
 */
class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int mMaxSize;

    LRUCache(final int maxSize) {
        super(16, 0.75f, true);
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must be greater than 0.");
        }
        mMaxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return size() > mMaxSize;
    }
}
