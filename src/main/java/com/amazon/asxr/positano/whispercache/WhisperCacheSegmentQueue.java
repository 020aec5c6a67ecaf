package com.amazon.asxr.positano.whispercache;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents a single WhisperCache segment, which is implemented as a set with eviction.
 * Can be populated only by inserting items to the front ("most recently added") of the queue,
 * which will evict the oldest item if the capacity is reached.
 *
 * To decide if two instances of a value should be considered duplicates, use a Constraint to
 * limit which values are allowed to exist simultaneously in the queue.
 */
@NotThreadSafe
class WhisperCacheSegmentQueue
{
    private final SegmentLinkedHashMap mLinkedHashMap;
    private final Constraint mConstraint;

    public enum Constraint {
        /**
         * Every key carries TimeSpan.MAX_VALUE and trailer = false. Two requests for the same
         * title therefore collide even if one is a trailer or starts at a different time, and the
         * newer one replaces the older.
         */
        DISTINCT_BY_ASIN {
            @Override
            protected SegmentKey createKey(@Nonnull final CacheRequest cacheRequest)
            {
                return new SegmentKey(
                        cacheRequest.getVideoSpecification().getTitleId(),
                        TimeSpan.MAX_VALUE, // fixed timecode so keys differ only by ASIN
                        false
                );
            }
        },

        /**
         * Title, start time and trailer flag all count. The same title at 0 and at 10 minutes, or
         * its trailer and its feature, are kept as separate entries.
         */
        REACTIVE_CACHE_CONSTRAINT {
            @Override
            protected SegmentKey createKey(@Nonnull final CacheRequest cacheRequest)
            {
                final VideoSpecification videoSpec = cacheRequest.getVideoSpecification();
                return new SegmentKey(
                          videoSpec.getTitleId(),
                          videoSpec.getStartTime(),
                          videoSpec.isTrailer()
                );
            }
        };


        protected abstract SegmentKey createKey(@Nonnull final CacheRequest cacheRequest);
    }

    /**
     * @param capacity The maximum number of items which can exist in the segment queue.
     * @param constraint The constraint which will be enforced on item creation. Prior instances
     * of the item defined by the constraint are evicted when a new item matching the constraint
     * is added.
     */
    public WhisperCacheSegmentQueue(final int capacity, @Nonnull final Constraint constraint)
    {
        mLinkedHashMap = new SegmentLinkedHashMap(capacity);
        mConstraint = Preconditions.checkNotNull(constraint);
    }

    /**
     * Returns a list of CacheRequests in the cache segment.
     * First element in list is most recently added.
     */
    public ImmutableList<CacheRequest> asList()
    {
        // The map iterates oldest first, so it is reversed to return the newest first. A
        // zero-capacity segment always yields an empty list.
        return mLinkedHashMap.mCapacity == 0 ?
                ImmutableList.of() :
                ImmutableList.copyOf(mLinkedHashMap.values()).reverse();
    }

    /**
     * Empty the cache segment
     */
    public void clear()
    {
        mLinkedHashMap.clear();
    }

    /**
     * Push a request to the front of the cache segment. If the cache segment is already full, the
     * oldest item will be evicted.
     *
     * If the supplied CacheRequest shares a key value with any CacheRequest already in the
     * cache segment, the first instance of the CacheRequest will be removed.
     *
     * If the new CacheRequest results in the cache exceeding capacity, the oldest element in the
     * cache segment is evicted.
     */
    public void pushFront(@Nonnull final CacheRequest cacheRequest)
    {
        final SegmentKey key = mConstraint.createKey(cacheRequest);
        // The remove is needed because put on an existing key in an insertion-ordered map keeps
        // the old position. Removing first moves the request to the newest slot. After pushes A,
        // B, C and then A again, asList() gives A, C, B.
        mLinkedHashMap.remove(key);
        mLinkedHashMap.put(key, cacheRequest);
    }

    /**
     * Key identifying a CacheRequest in the segment queue, composed of ASIN, timecode and trailer flag.
     */
    @Immutable
    @VisibleForTesting
    final static class SegmentKey
    {
        private final String mAsin;
        private final TimeSpan mTimecode;
        private final boolean mIsTrailer;


        @VisibleForTesting
        SegmentKey(@Nonnull final String asin, @Nonnull final TimeSpan timecode, final boolean isTrailer) {
            mAsin = Preconditions.checkNotNull(asin);
            mTimecode = Preconditions.checkNotNull(timecode);
            mIsTrailer = isTrailer;
        }

        /**
         * Equality covers all three fields and matches hashCode, which the map's duplicate
         * detection relies on.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SegmentKey)) return false;

            final SegmentKey otherSegment = (SegmentKey) other;
            return Objects.equal(mAsin, otherSegment.mAsin) &&
                    Objects.equal(mTimecode, otherSegment.mTimecode) &&
                    Objects.equal(mIsTrailer, otherSegment.mIsTrailer);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mAsin, mTimecode, mIsTrailer);
        }
    }

    @NotThreadSafe
    private static final class SegmentLinkedHashMap extends LinkedHashMap<SegmentKey, CacheRequest>
    {
        private static final long serialVersionUID = 4175529688943973961L;
        /**
         * LinkedHashMap throws IllegalArgumentException for a negative capacity. That capacity
         * comes straight from config.
         */
        private static final float LOAD_FACTOR = 1.0f;
        /**
         * Insertion order, not access order: reading entries never reorders them, so eviction
         * always follows push age.
         */
        private static final boolean USE_LAST_ACCESSED = false;
        private final int mCapacity;

        public SegmentLinkedHashMap(final int capacity) {
            super(capacity, LOAD_FACTOR, USE_LAST_ACCESSED);
            mCapacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry<SegmentKey, CacheRequest> eldest) {
            // Evict the oldest entry once the configured capacity is exceeded
            return size() > mCapacity;
        }
    }
}
