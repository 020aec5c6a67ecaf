/*
 * Forwards each PlaybackEventListener callback to a VideoPresentationEventListenerSet, adding the
 * presentation stored by setPresentation as the first argument to every callback except
 * termination. Registration and every forwarded event run under one mutex, so a listener added
 * during a dispatch waits until that dispatch ends.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.internal.listener.VideoPresentationEventListenerSet;
import com.amazon.avod.playback.PlaybackEventListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A {@link PlaybackEventListener} that accepts {@link VideoPresentationEventListener}
 * instances and re-broadcasts playback lifecycle events to them, together with the
 * {@link VideoPresentation} set through {@link #setPresentation(VideoPresentation)}.
 */
public class VideoPlayerLifecyleEventHandler implements PlaybackEventListener {

    /**
     * Guards the listener set so that adding a listener never overlaps with an event being
     * dispatched; every access to the set below takes it.
     */
    private final Object mMutex = new Object();
    private final VideoPresentationEventListenerSet mListenerSet;

    /**
     * Written by setPresentation without the mutex and volatile so event threads see the latest
     * value; it stays null until setPresentation is first called, and callbacks before that pass
     * null.
     */
    private volatile VideoPresentation mPresentation;

    public VideoPlayerLifecyleEventHandler() {
        this(new VideoPresentationEventListenerSet());
    }

    @VisibleForTesting
    /* default */ VideoPlayerLifecyleEventHandler(final VideoPresentationEventListenerSet listenerSet) {
        mListenerSet = listenerSet;
    }

    /**
     * Null is rejected here, before the lock is taken, so this method never hands the set a null
     * listener.
     */
    public void addConcreteListener(@Nonnull final VideoPresentationEventListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized (mMutex) {
            mListenerSet.addListener(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCompletion() {
        synchronized (mMutex) {
            mListenerSet.onCompletion(mPresentation);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onError(final MediaErrorCode errorCode) {
        synchronized (mMutex) {
            mListenerSet.onError(mPresentation, errorCode);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepared(final PlaybackDataSource dataSource) {
        synchronized (mMutex) {
            mListenerSet.onPrepared(mPresentation, dataSource);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStarted(@Nonnull final PlaybackDataSource dataSource) {
        synchronized (mMutex) {
            mListenerSet.onStarted(mPresentation, dataSource);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTerminated() {
        synchronized (mMutex) {
            // Termination is forwarded without the presentation, unlike the other callbacks.
            mListenerSet.onTerminated();
        }
    }

    /**
     * Null is rejected, so once set the presentation can be replaced but never cleared.
     */
    public void setPresentation(final VideoPresentation presentation) {
        mPresentation = Preconditions.checkNotNull(presentation);
    }
}
