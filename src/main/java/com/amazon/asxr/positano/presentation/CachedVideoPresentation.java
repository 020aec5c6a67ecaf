package com.amazon.asxr.positano.presentation;

import com.amazon.asxr.positano.utils.HandlerBasedListenerProxyFactory;
import com.amazon.avod.events.proxy.EventListenerProxy;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Wraps a {@link VideoPresentation} so that we can register and listen of its events before we call prepare on it.
 *
 * This implementation will queue all events until a listener is registered, and then replay them to that listener.
 */
public class CachedVideoPresentation implements VideoPresentationEventListener {

    @Nonnull private final VideoPresentation mPresentation;
    @Nonnull private final VideoPresentationEventListener mQueuingEventListener;

    /* Guards the rest of the member fields */
    private final Object mMutex = new Object();

    @GuardedBy("mMutex")
    private PresentationState mPresentationState = PresentationState.PREPARING;

    @GuardedBy("mMutex")
    private PlaybackDataSource mPlaybackDataSource = null;

    @GuardedBy("mMutex")
    private boolean mIsReplayed = false;

    @GuardedBy("mMutex")
    private boolean mHasRenderingSettings = false;

    /**
     * @param presentation Presentation
     * @param uiQueueingEventListenerProxyFactory Factory to create queuing listener
     * return New instance of this object.
     */
    @Nonnull
    public static CachedVideoPresentation from(
            @Nonnull final VideoPresentation presentation,
            @Nonnull final HandlerBasedListenerProxyFactory uiQueueingEventListenerProxyFactory
    ) {
        // The wrapper is registered only after it is fully constructed, so presentation callbacks
        // always find the queuing proxy already in place.
        final CachedVideoPresentation cachedVideoPresentation =
                new CachedVideoPresentation(presentation, uiQueueingEventListenerProxyFactory);
        presentation.setListener(cachedVideoPresentation);
        return cachedVideoPresentation;
    }

    @VisibleForTesting
    CachedVideoPresentation(
            @Nonnull final VideoPresentation presentation,
            @Nonnull final HandlerBasedListenerProxyFactory uiQueueingEventListenerProxyFactory
    ) {
        mPresentation = Preconditions.checkNotNull(presentation, "presentation");

        /* A proxy listener, which queues events */
        mQueuingEventListener = uiQueueingEventListenerProxyFactory.createUiProxy(VideoPresentationEventListener.class);
    }

    /**
     * Call this method to invoke onPrepared on the listener passed to registerListenerAndReplayEvents.
     * This will only invoke onPrepared() if that method has already been called
     * and if registerListenerAndReplayEvents has been called.
     */
    private void tryInvokeOnPrepared() {
        // onPrepared is never queued. It is delivered only here, once the presentation is prepared
        // and a listener is registered, whichever happens second. Both onPrepared and
        // registerListenerAndReplayEvents call this method.
        synchronized (mMutex) {
            if (mPresentationState == PresentationState.PREPARED && mIsReplayed) {
                // onPrepared stores the data source in the same locked step that sets PREPARED, so
                // this fails only if onPrepared received null.
                Preconditions.checkState(mPlaybackDataSource != null);

                /* This will play through the EventListenerProxy to the
                 * "real" listener provided via registerListenerAndReplayEvents.
                 */
                mQueuingEventListener.onPrepared(mPresentation, mPlaybackDataSource);
            }
        }
    }

    /**
     * Call this method to invoke startVideo on our internal player. This will only invoke startVideo
     * if onPrepared has already been called and if setRenderingSettings has also been invoked
     * on us.
     */
    private void tryStartVideo() {
        // Starting requires both a prepared presentation and rendering settings from
        // setRenderingSettings.
        synchronized (mMutex) {
            if (mPresentationState == PresentationState.PREPARED && mHasRenderingSettings) {
                mPresentation.getPlayer().start();
            }
        }
    }

    /**
     * @return presentation being wrapped
     */
    @Nonnull
    public VideoPresentation getPresentation() {
        return mPresentation;
    }

    /**
     * @return true if onError was called
     */
    public boolean isErrored() {
        synchronized (mMutex) {
            return mPresentationState == PresentationState.ERRORED;
        }
    }

    @Override
    public void onCompletion(VideoPresentation videoPresentation) {
        // Completion changes no state, so it is queued without taking mMutex.
        mQueuingEventListener.onCompletion(videoPresentation);
    }

    @Override
    public void onError(VideoPresentation videoPresentation, MediaErrorCode mediaErrorCode) {
        synchronized (mMutex) {
            // The state change and the forwarded error happen under one lock, so isErrored agrees
            // with what the listener has been sent.
            mPresentationState = PresentationState.ERRORED;
            mQueuingEventListener.onError(videoPresentation, mediaErrorCode);
        }
    }

    @Override
    public void onPrepared(VideoPresentation videoPresentation, PlaybackDataSource playbackDataSource) {
        synchronized (mMutex) {
            mPlaybackDataSource = playbackDataSource;
            mPresentationState = PresentationState.PREPARED;

            tryInvokeOnPrepared();
            tryStartVideo();
        }
    }

    @Override
    public void onStarted(VideoPresentation videoPresentation, PlaybackDataSource dataSource) {
        synchronized (mMutex) {
            // An onStarted before onPrepared, or after an error, is dropped rather than queued.
            // The listener gets mPresentation and the stored data source, which may already be a
            // PREINITIALIZED value from setRenderingSettings.
            if (mPresentationState == PresentationState.PREPARED) {
                Preconditions.checkState(mPlaybackDataSource != null);
                mQueuingEventListener.onStarted(mPresentation, mPlaybackDataSource);
            }
        }
    }

    /**
     * Termination is not forwarded to the registered listener.
     */
    @Override
    public void onTerminated() {
    }

    /**
     * To be called when this CachedVideoPresentation is passed to some other consumer (such as Positano)
     * so that it can register its listener. Upon registration, this object will replay any queued events
     * to the provided listener.
     *
     * @param listener Listener that will be registered.
     */
    public void registerListenerAndReplayEvents(final VideoPresentationEventListener listener) {
        synchronized (mMutex) {
            // A second registration throws IllegalStateException, so only one listener can ever be
            // attached.
            Preconditions.checkState(!mIsReplayed, "Shouldn't call registerListenerAndReplayEvents more than once!");

            /* Register the real listener, which will receive any events later delivered to
             * the queuingEventListener proxy.
             */
            EventListenerProxy.addListener(mQueuingEventListener, listener);

            /* Now replay the events which were queued up
             * before this method was called.
             */
            EventListenerProxy.startDispatchingEvents(mQueuingEventListener);
            mIsReplayed = true;

            /* This will cause the listener registered above to replay in onPrepared. */
            tryInvokeOnPrepared();
        }
    }

    /**
     * This method should be called when Positano is ready to actually start playing the video.
     * @param renderingSettings Rendering settings to pass to VideoPresentation
     */
    public void setRenderingSettings(final VideoRenderingSettings renderingSettings) {
        synchronized (mMutex) {
            // The data source is rewritten only when already prepared. DOWNLOADED becomes
            // DOWNLOADED_PREINITIALIZED and any other value becomes STREAMING_PREINITIALIAZED.
            // Before preparation, the value later set by onPrepared stands.
            if (mPresentationState == PresentationState.PREPARED) {
                if (mPlaybackDataSource == PlaybackDataSource.DOWNLOADED) {
                    mPlaybackDataSource = PlaybackDataSource.DOWNLOADED_PREINITIALIZED;
                } else {
                    mPlaybackDataSource = PlaybackDataSource.STREAMING_PREINITIALIAZED;
                }
            }

            mPresentation.setRenderingSettings(renderingSettings);
            // This flag is the second condition tryStartVideo checks.
            mHasRenderingSettings = true;
            tryStartVideo();
        }
    }

    /*
        Internal enum declaring all possible states that a presentation can be in
    */
    private enum PresentationState {

        /**
         * Initial state.
         */
        PREPARING,

        /**
         * Call to onPrepared was made on presentation being wrapped.
         */
        PREPARED,

        /**
         * Call to onError was made on presentation being wrapped.
         */
        ERRORED,
    }
}
