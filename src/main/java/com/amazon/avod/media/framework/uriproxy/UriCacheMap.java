package com.amazon.avod.media.framework.uriproxy;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A simple cache where the size of the file is the bucket size.
 *
 * Metadata is kept about the total size of files being kept. Files
 * are stored in a map based on a URI.
 *
 * NOTE: the read-only methods are not synchronized. Users of this class must either
 * synchronize those calls manually or implement their own wrapper for this
 * class.
 */
class UriCacheMap {

    /**
     * Synchronization lock for updating the size or map
     */
    private final Object mLock = new Object();

    /**
     * The total size of files being kept in the cache. Will fall
     * in line with the dimensions of the total size of files.
     */
    private long mTotalSizeInBytes = 0;

    /**
     * A linked hash is used for quick look up of other URIs and
     * for removing the least-recently-used items from the list.
     */
    private final LinkedHashMap<URI, Long> mCacheMap = new LinkedHashMap<URI, Long>();

    public UriCacheMap() { }

    /**
     * Adds a URI and its corresponding bytes to the map. If the
     * URI already exists, its old byte count will be updated to
     * the supplied size. If you wish to update the usage of a
     * file, use the {@link #containsThenUpdates(URI)} class.
     *
     * @param remoteUri associated with a stored file
     * @param fileSizeInBytes representing the value stored for this key
     */
    public void add(@Nonnull final URI remoteUri, final long fileSizeInBytes) {
        Preconditions.checkNotNull(remoteUri);
        synchronized (mLock) {
            // Replacing an existing key subtracts its old size first, so the total stays the sum
            // of stored sizes; e.g. re-adding a 40-byte entry as 50 raises the total by 10. A
            // LinkedHashMap keeps a re-put key's position, so add does not refresh recency.
            Long previous = mCacheMap.put(remoteUri, fileSizeInBytes);
            if (previous != null) {
                mTotalSizeInBytes -= previous;
            }
            mTotalSizeInBytes += fileSizeInBytes;
        }
    }

    /**
     * Clear operation is used to reset the cache map entirely,
     * it will clear both the map and the cache size
     */
    public void clear() {
        synchronized (mLock) {
            mCacheMap.clear();
            mTotalSizeInBytes = 0;
        }
    }

    /**
     * Checks to see if a specific remote URI already exists
     * within the cache map.
     *
     * @param remoteUri to lookup in the cache map
     * @return true if the cache map contains the value, false otherwise
     */
    public boolean contains(final URI remoteUri) {
        return mCacheMap.containsKey(remoteUri);
    }

    /**
     * Checks if a specified remote uri is contained within the set of cached
     * URIs and updates its usage to reflect the most recently used state within
     * the cache.
     *
     * @param remoteUri to lookup in the cache set
     * @return if the cache map contained an entry which it updated
     */
    public boolean containsThenUpdates(final URI remoteUri) {
        Preconditions.checkNotNull(remoteUri);
        synchronized (mLock) {
            // Removing and re-putting moves the key to the tail. A plain put on an existing key
            // would leave its position, and so its eviction order, unchanged.
            Long cached = mCacheMap.remove(remoteUri);
            if (cached != null) {
                mCacheMap.put(remoteUri, cached);
                return true;
            }
            return false;
        }
    }

    /**
     * @return the total file size of all URIs contained in the cache map
     */
    public long getTotalSizeInBytes() {
        return mTotalSizeInBytes;
    }

    /**
     * @return the set of keys being kept for the files stored in the cache
     */
    public Set<URI> keys() {
        // Returns the live key view, not a copy; it changes with the map and is not guarded by
        // mLock.
        return mCacheMap.keySet();
    }

    /**
     * Removes a particular file from the cache if it exists.
     *
     * @param remoteUri to look for in the cache map
     * @return the removed URI, null if the remote URI was not found
     */
    public URI remove(final URI remoteUri) {
        synchronized (mLock) {
            Long removed = mCacheMap.remove(remoteUri);
            if (removed != null) {
                mTotalSizeInBytes -= removed;
                return remoteUri;
            }
            return null;
        }
    }

    /**
     * @return size of the URI to file map
     */
    public int size() {
         return mCacheMap.size();
    }

    /**
     * Removes entries from the internal representation of the collection if they are
     * not inside the given list of URIs to persist.
     * @param mustKeep a list of URIs that should be kept (all other URIs that are
     * currently in the list will be trimmed).
     */
    public void trimIfNotIn(List<URI> mustKeep) {
        synchronized (mLock) {
            Set<URI> keptInCache = new HashSet<URI>(mustKeep);
            keptInCache.retainAll(mCacheMap.keySet());
            int keptCount = keptInCache.size();
            // Make sure we have more items than must keep before trimming
            if (mCacheMap.size() <= keptCount) {
                return;
            }

            Iterator<Map.Entry<URI, Long>> iterator = mCacheMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<URI, Long> nextElement = iterator.next();
                if (!mustKeep.contains((nextElement.getKey()))) {
                    mTotalSizeInBytes -= nextElement.getValue();
                    iterator.remove();
                    // Stop trimming if we have removed all non-kept elements
                    if (mCacheMap.size() == keptCount) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes the elements from the head of the linked queue (least-recently-used first) until
     * by doing so we achieve the number of total bytes in the map is less than or equal to the
     * provided size value. This method includes the file that maximized the max bytes allowed
     * in the trimmed items list.
     *
     * @param targetBytes
     *            to trim file storage use under
     * @return the list of items removed such that the total number of remaining bytes is equal to or
     *         under the provided limit. The URIs for the files are returned.
     */
    public List<URI> trimTo(final long targetBytes) {
        List<URI> removalList = new ArrayList<URI>();
        synchronized (mLock) {
            Iterator<Map.Entry<URI, Long>> iterator = mCacheMap.entrySet().iterator();
            // Removes from the head, least recently used first, while over target. E.g. with a
            // total of 100, a target of 60 and entries A=30, B=20, C=50, it removes A and B,
            // leaving 50. An empty map or a total already within target returns an empty list.
            while (mTotalSizeInBytes > targetBytes && iterator.hasNext()) {
                Map.Entry<URI, Long> nextElement = iterator.next();
                mTotalSizeInBytes -= nextElement.getValue();
                removalList.add(nextElement.getKey());
                iterator.remove();
            }
            return removalList;
        }
    }
}
