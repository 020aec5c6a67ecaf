package com.amazon.avod.media.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.LiveEventStateListener;
import com.amazon.avod.playback.LiveTimeWindowEventListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A base class for implementations of the {@link VideoPlayer} interface that
 * provides listener management through a {@link PlaybackListenerProxy} and helpers
 * for notifying listeners of playback lifecycle events.
 */
public abstract class VideoPlayerBase implements VideoPlayer {
    /**
     * A notifier for event listeners.
     */
    private final PlaybackListenerProxy mEventListenerProxy;

    /**
     * Constructor, provides a place to inject a custom event listener proxy.
     */
    protected VideoPlayerBase(final PlaybackListenerProxy eventListenerProxy) {
        // A null proxy fails here, at construction, and not later inside a listener or notify
        // call, since every listener and notify method in this class goes through it.
        mEventListenerProxy = Preconditions.checkNotNull(eventListenerProxy);
    }

    /**
     * Not typically invoked outside of the provided implementation for listeners.
     *
     * Protected because then subclasses of our subclasses can use it more
     * easily.
     */
    protected PlaybackListenerProxy getEventProxy() {
        return mEventListenerProxy;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public ContentSession getContentSession() {
        // The default is no session. Callers must handle null unless a subclass overrides this.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void notifyUserLaunchedPlayback() {
        // NO-OP by default
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final AudioTrackChangeListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final LiveEventStateListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final LiveTimeWindowEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /**
     * Registration is passed to the proxy unchanged, so the proxy's own rules for duplicate and
     * null listeners apply.
     */
    @Override
    public void addListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final PlaybackContentEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final PlaybackEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final PlaybackPerformanceEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final PlaybackQualityChangedEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final PlaybackSessionBufferEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final PlaybackStateEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final PlaybackTimeDataEventListener listener) {
        getEventProxy().addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final AudioTrackChangeListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final LiveEventStateListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final LiveTimeWindowEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /**
     * This is the removal counterpart of the registration above and is also handled entirely by
     * the proxy.
     */
    @Override
    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final PlaybackContentEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final PlaybackEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final PlaybackPerformanceEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final PlaybackQualityChangedEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final PlaybackSessionBufferEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final PlaybackStateEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final PlaybackTimeDataEventListener listener) {
        getEventProxy().removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void clearAllListeners() {
        // After this, the notify methods below reach no one until listeners are added again.
        getEventProxy().clearAllListeners();
    }

    /**
     * Subclasses of {@link VideoPlayer} should not implement this method, but
     * should instead implement {@link #terminatePlayback(boolean, MediaException)} to do the
     * work of cleanly terminating playback; this base class then notifies listeners
     * of the termination.
     */
    @Override
    public final void terminate(final boolean force, @Nullable final MediaException exception) {
        // Subclass teardown runs first, so listeners get onTerminated only after it has returned.
        // If terminatePlayback throws, notifyTerminated is skipped and listeners never hear of the
        // termination.
        terminatePlayback(force, exception);

        // terminate is final, so subclasses cannot skip or reorder this notification.
        notifyTerminated();
    }

    /**
     * Where one should declare or implement what is meant by "terminating"
     * playback. Please refer to the {@link VideoPlayer#terminate(boolean, MediaException)}
     * method and documentation for more information.
     */
    protected abstract void terminatePlayback(boolean force, @Nullable MediaException exception);

    /**
     * Notifies that playback is completed.
     */
    protected void notifyCompleted() {
        // The log line is written before dispatch, so it exists even when a listener throws.
        DLog.logf("Notifying completion.");
        getEventProxy().onCompletion();
    }

    /**
     * Notifies that playback has finished preparing.
     */
    protected void notifyPrepared(final PlaybackDataSource dataSource) {
        DLog.logf("Notifying prepared.");
        getEventProxy().onPrepared(dataSource);
    }

    /**
     * Notifies that playback has started with the given {@code dataSource}.
     */
    protected void notifyStarted(final PlaybackDataSource dataSource) {
        DLog.logf("Notifying started.");
        getEventProxy().onStarted(dataSource);
    }

    /**
     * Notifies listeners that an error occurred.
     *
     * @param errorCode
     *      Indication of the error that occurred.
     */
    protected void notifyError(final MediaErrorCode errorCode) {
        // The error code goes to listeners exactly as given. This method never maps or checks it.
        DLog.logf("Notifying error %s.", errorCode);
        getEventProxy().onError(errorCode);
    }

    /**
     * Notifies listeners that this {@link VideoPlayerBase} instance has terminated.
     *
     * Invoked by {@link VideoPlayerBase#terminate(boolean, MediaException)} after
     * {@link #terminatePlayback(boolean, MediaException)} returns.
     */
    private void notifyTerminated() {
        DLog.logf("Notifying terminated.");
        // onTerminated takes no arguments, so listeners never see the force flag or the exception
        // passed to terminate.
        getEventProxy().onTerminated();
    }
}
