/*
 * Wraps another PresentationCache and passes each of its four calls on only while shouldForward()
 * returns true. The check and the delegated call run together inside a synchronized block on a
 * caller-supplied lock, so wrappers sharing one lock object serialize with each other. When
 * forwarding is off, destroy, prepare and promote do nothing, while getPresentation logs a warning
 * and throws PrepareFailedException.
 */
package com.amazon.asxr.positano.presentation;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public abstract class ForwardingPresentationCache implements PresentationCache {

    private final PresentationCache mDelegate;
    /**
     * Supplied by the caller rather than created here, so the caller decides which wrappers
     * exclude one another.
     */
    private final Object mLock;

    public ForwardingPresentationCache(@Nonnull final PresentationCache delegate, @Nonnull final Object lock) {
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        mLock = Preconditions.checkNotNull(lock, "lock");
    }

    /**
     * Evaluated with mLock held before every delegated call; the delegate is reached only when
     * this returns true.
     */
    protected abstract boolean shouldForward();

    @Override
    public final void destroyPresentation(final boolean cleanupPresentation, final boolean embeddedPresentation) {
        synchronized (mLock) {
            if (shouldForward()) {
                mDelegate.destroyPresentation(cleanupPresentation, embeddedPresentation);
            }
        }
    }

    @Override
    public final @Nonnull CachedVideoPresentation getPresentation(@Nonnull final VideoSpecification videoSpec, @Nonnull final VideoOptions videoOptions, @Nonnull final User user) throws PrepareFailedException {
        synchronized (mLock) {
            if (shouldForward()) {
                return mDelegate.getPresentation(videoSpec, videoOptions, user);
            }
        }
        // Reached only when shouldForward() was false; the warning and throw happen after the lock
        // is released.
        DLog.warnf("Did not return video presentation because lock not held! [%s]", videoSpec);
        throw new PrepareFailedException();
    }

    @Override
    public final void preparePresentationAsync(@Nonnull final VideoSpecification videoSpec, @Nonnull final VideoOptions videoOptions, @Nonnull final User user) {
        synchronized (mLock) {
            if (shouldForward()) {
                mDelegate.preparePresentationAsync(videoSpec, videoOptions, user);
            }
        }
    }

    @Override
    public final void promoteEmbeddedPresentationToPrimary() {
        synchronized (mLock) {
            if (shouldForward()) {
                mDelegate.promoteEmbeddedPresentationToPrimary();
            }
        }
    }
}
