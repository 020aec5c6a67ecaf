package com.amazon.avod.util;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.client.loadlistener.LoadEventListener;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Tracks whether every registered id in a set has been loaded, and notifies a listener once they all have.
 */
@NotThreadSafe
public class IdSetLoadTracker {
    //Ids still waiting for their load
    private final Set<Integer> mIdsToLoad = Sets.newHashSet();

    //Whether the listener has already been notified
    private boolean mReportedLoad = false;

    //Listener to tell
    @Nullable
    private LoadEventListener mLoadListener;

    //LoadListener to use when we don't want anyone to know we've tracked an image.
    private static final LoadEventListener NO_OP_LOAD_LISTENER = new LoadEventListener() {
        // Returned after lock-in, so late registrations are neither tracked nor reported.
        @Override
        public void onLoad() { }
    };

    /**
     * Ids that have already loaded. Only used to count the tracked images.
     */
    private final Set<Integer> mIdsLoaded = Sets.newHashSet();

    //When true, prevents registering new views.
    private boolean mLockedIn = false;

    public IdSetLoadTracker() {
    }

    private void attemptToFire() {
        // Fires at most once per reset, and only after lock-in. Loads before that only shrink the
        // pending set. With no listener set it is still marked reported, so a listener set later
        // is not called.
        if (!mReportedLoad && mIdsToLoad.isEmpty() && mLockedIn) {
            if (mLoadListener != null) {
                mLoadListener.onLoad();
            }
            mReportedLoad = true;
        }
    }

    @Nonnull
    private LoadEventListener createLoadListenerForId(final int id) {
        return new LoadEventListener() {
            @Override
            public void onLoad() {
                DLog.devf("Tracked id #%s has its image loaded.", id);
                // The callback stays live after filtering or reset, so a late load still adds its
                // id to mIdsLoaded and the count.
                mIdsToLoad.remove(id);
                mIdsLoaded.add(id);
                attemptToFire();
            }
        };
    }

    /**
     * Update the range of items currently displayed in the window and remove any
     * IDs outside of that range from the list.
     * Also locks in this tracker.
     *
     * @param startPosition index of the first visible position
     * @param totalVisibleCount total number of visible ids
     */
    public void filterAndLockInViews(@Nonnegative final int startPosition,
            @Positive final int totalVisibleCount) {

        Preconditions2.checkNonNegative(startPosition, "startPosition");
        Preconditions2.checkPositive(totalVisibleCount, "totalVisibleCount");

        // Filtering happens only on the first lock. Later calls just re-check firing.
        if (!mLockedIn) {
            Iterator<Integer> newIterator = mIdsToLoad.iterator();
            while (newIterator.hasNext()) {
                int nextId = newIterator.next();
                // Ids are treated as positions in an inclusive window. E.g. start 10 with count 5
                // keeps ids 10 to 14.
                if (nextId > startPosition + totalVisibleCount - 1 || nextId < startPosition) {
                    newIterator.remove();
                }
            }
        }

        lockInViews();
    }

    /**
     * Get the total number of images that this load tracker has tracked. Use only for testing.
     *
     * @return The number of images that this load tracker will listen to loads for.
     */
    @Nonnegative
    public int getNumberOfImagesTracked() {
        // An unlocked tracker reports 0 even when ids are registered.
        return mLockedIn ? mIdsToLoad.size() + mIdsLoaded.size() : 0;
    }

    public boolean isLocked() {
        return mLockedIn;
    }

    /**
    * Prevent further views from being added and notify the listener if everything has loaded.
    *
    */
    public void lockInViews() {
        mLockedIn = true;
        // Locking with nothing pending notifies immediately.
        attemptToFire();
    }

    @Nonnull
    public LoadEventListener registerAndCreateCallback(final int id) {
        if (mLockedIn) {
            return NO_OP_LOAD_LISTENER;
        }

        mIdsToLoad.add(id);
        return createLoadListenerForId(id);
    }

    /**
     * Unlocks and re-arms notification; the listener is kept.
     */
    public void reset() {
        mIdsToLoad.clear();
        mIdsLoaded.clear();
        mReportedLoad = false;
        mLockedIn = false;
    }

    public void setLoadListener(@Nullable final LoadEventListener listener) {
        mLoadListener = listener;
    }
}
