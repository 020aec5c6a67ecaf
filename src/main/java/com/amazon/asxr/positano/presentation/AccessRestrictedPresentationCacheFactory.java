package com.amazon.asxr.positano.presentation;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Factory class for generating {@link AccessRestrictedPresentationCacheFactory.LockingPresentationCacheAccessor}
 * and {@link AccessRestrictedPresentationCacheFactory.GlobalScopedPresentationCacheAccessor} objects
 * that provide access to {@link PresentationCache} objects.
 */
@ThreadSafe
public class AccessRestrictedPresentationCacheFactory {
    /**
     * The same lock object is handed to every accessor, and the flag changes in this class happen
     * under it.
     */
    private final Object mLock;

    @GuardedBy("mLock")
    private final PresentationCache mProtectedCache;

    @GuardedBy("mLock")
    private volatile boolean mVideoPlayerInUse = false;

    private AccessRestrictedPresentationCacheFactory(final @Nonnull PresentationCache protectedCache,
                                                     final @Nonnull Object lock) {
        mProtectedCache = Preconditions.checkNotNull(protectedCache, "protectedCache");
        mLock = Preconditions.checkNotNull(lock, "lock");
    }

    /**
     * @return The singleton instance of {@link AccessRestrictedPresentationCacheFactory}.
     */
    public static AccessRestrictedPresentationCacheFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A supplier for {@link PresentationCache} objects that can be used by the Positano VideoPlayerPresentationCache.
     * @return PresentationCache for use by the Positano VideoPlayerPresentationCache.
     */
    @Nonnull
    public LockingPresentationCacheAccessor getPositanoVideoPlayerPresentationCache() {
        return new LockingPresentationCacheAccessor();
    }

    /**
     * Supplier for {@link PresentationCache} objects that can be used by the non-Positano "WhisperCache".
     * @return PresentationCache for use by the non-Positano "WhisperCache".
     */
    @Nonnull
    public PresentationCache getWhisperCachePresentationCache() {
        // Each call returns a new accessor, but all accessors share the one cache and the one
        // flag.
        return new GlobalScopedPresentationCacheAccessor();
    }

    @ThreadSafe
    private class GlobalScopedPresentationCacheAccessor extends ForwardingPresentationCache {

        GlobalScopedPresentationCacheAccessor() {
            super(mProtectedCache, mLock);
        }

        /**
         * This is the mirror of LockingPresentationCacheAccessor.shouldForward. At any moment only
         * one of the two accessor kinds forwards, depending on mVideoPlayerInUse.
         */
        @Override
        protected boolean shouldForward() {
            return !mVideoPlayerInUse;
        }
    }

    /**
     * Restricts access to the enclosing class's {@link PresentationCache} when the
     * {@link #acquireLock()} method is not called.
     */
    @ThreadSafe
    public class LockingPresentationCacheAccessor extends ForwardingPresentationCache {

        LockingPresentationCacheAccessor() {
            super(mProtectedCache, mLock);
        }

        @Nonnull
        public void acquireLock() {
            // This sets a flag rather than holding a monitor, and no count is kept. Repeated calls
            // change nothing more, and a single releaseLock undoes any number of them.
            synchronized (mLock) {
                mVideoPlayerInUse = true;
            }
        }

        @Nonnull
        public void releaseLock() {
            synchronized (mLock) {
                // The flag is cleared and both cached presentations are destroyed inside the same
                // synchronized block. The two calls differ only in the second argument.
                mVideoPlayerInUse = false;

                /* Destroy the cached presentations */
                mProtectedCache.destroyPresentation(false, false);
                mProtectedCache.destroyPresentation(false, true);
            }
        }

        @Override
        protected boolean shouldForward() {
            return mVideoPlayerInUse;
        }
    }

    /**
     * The holder class delays building the instance until getInstance is first called, and class
     * initialization guarantees it is built only once.
     */
    private static class SingletonHolder {
        public static final AccessRestrictedPresentationCacheFactory INSTANCE =
                new AccessRestrictedPresentationCacheFactory(new DefaultPresentationCache(), new Object());
    }
}
