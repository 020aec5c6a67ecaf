package com.amazon.avod.content.smoothstream.manifest;

import android.support.v4.util.SparseArrayCompat;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps track of the StreamIndexes found throughout a multi-period presentation, keyed by index.
 */
public class MultiPeriodStreamIndexSynchronizer {
    /**
     * Maps each index to one identity. Putting at an existing index replaces the identity stored
     * there.
     */
    private final SparseArrayCompat<StreamIndexIdentity> mStreamIndexIdentities = new SparseArrayCompat<>();

    /**
     * @return True if the given identity is contained in this synchronizer, false otherwise.
     */
    public boolean contains(@Nonnull final StreamIndexIdentity id) {
        Preconditions.checkNotNull(id, "id");
        return getIndexByIdentity(id) >= 0;
    }

    /**
     * @return True if this synchronizer contains a given index.
     */
    public boolean containsIndex(final int index) {
        // Linear scan over the keys. An empty synchronizer returns false.
        for (int i = 0; i < mStreamIndexIdentities.size(); i++) {
            if (mStreamIndexIdentities.keyAt(i) == index) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return The index that holds the requested stream, or -1 if it is not found
     */
    public int getIndexByIdentity(@Nonnull final StreamIndexIdentity id) {
        Preconditions.checkNotNull(id, "id");
        // Linear scan in ascending key order. If one identity sits at several indices, the lowest
        // index is returned. Since -1 also means "not found", stored indices should be
        // non-negative.
        for (int i = 0; i < mStreamIndexIdentities.size(); i++) {
            final StreamIndexIdentity streamIndexId = mStreamIndexIdentities.valueAt(i);
            if (streamIndexId.equals(id)) {
                return mStreamIndexIdentities.keyAt(i);
            }
        }

        return -1;
    }

    /**
     * @return StreamIndexId at given {@code index}
     */
    public StreamIndexIdentity getStreamIndexId(final int index) {
        // Returns null when nothing is stored at the index.
        return mStreamIndexIdentities.get(index);
    }

    /**
     * Store a stream index at a given index
     */
    public void putIdentityAtIndex(@Nonnull final StreamIndexIdentity id, final int index) {
        Preconditions.checkNotNull(id, "id");
        mStreamIndexIdentities.put(index, id);
    }

    /**
     * @return The number of StreamIndexes that have been recorded in this synchronizer.
     */
    public int size() {
        return mStreamIndexIdentities.size();
    }
}
