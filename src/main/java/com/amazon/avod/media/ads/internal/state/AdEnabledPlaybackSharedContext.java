package com.amazon.avod.media.ads.internal.state;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context information used for Ads playback.  It is mutable and non-threadsafe.  It is up to
 * callers to ensure that they are working with thread-safe values and in thread-safe ways.
 */
@Deprecated
class AdEnabledPlaybackSharedContext extends AdPlaybackStateMachineContext {

    private final ExecutorService mExecutorService;
    private final VideoPlayerLifecyleEventHandler mPresentationEventListener;
    private final VideoPlayer mPrimaryVideoPlayer;
    private final AdsConfig mAdsConfig;
    private final String mOfferType;
    private final PlaybackSessionContext mPlaybackSessionContext;

    private boolean mUserLaunchedPlayback;
    private final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners;
    /**
     * The plan starts as EmptyAdPlan.INSTANCE so getPlan never returns null. The atomic reference
     * makes updates visible across threads.
     */
    private final AtomicReference<AdPlan> mPlan = new AtomicReference<AdPlan>(EmptyAdPlan.INSTANCE);
    @Nullable
    private PlaybackDataSource mPlaybackDataSource;
    private final Object mLockUserLaunchedPlaybackLock = new Object();
    private UserLaunchedPlaybackListener userLaunchedPlaybackListener;

    /**
     * Creates a context instance for ad-enabled playback.
     *
     * @param playbackEventListener     The PlaybackEventListener
     * @param uriProxy                  The UriProxy to use.
     * @param transitioner              The AdTransitioner to use.
     * @param executorService           The shared Executor Service
     * @param primaryVideoPlayer        The primary VideoPlayer
     * @param primaryDiagnosticsController The primary DiagnosticsController to use.
     * @param presentationSpecification The VideoSpecification that is describing the designated presentation.
     * @param offerType                 The type of offer. Must not be null.
     * @param adsConfig                 The Ads configuration.
     * @param playbackSessionContext      object to fetch variables related to playback session
     */
    @VisibleForTesting
    AdEnabledPlaybackSharedContext(
            @Nonnull final VideoPlayerLifecyleEventHandler playbackEventListener,
            @Nonnull final AdUriProxy uriProxy,
            @Nonnull final AdTransitioner transitioner,
            @Nonnull final ExecutorService executorService,
            @Nonnull final VideoPlayer primaryVideoPlayer,
            @Nonnull final DiagnosticsController primaryDiagnosticsController,
            @Nonnull final VideoSpecification presentationSpecification,
            @Nonnull final String offerType,
            @Nonnull final AdsConfig adsConfig,
            @Nonnull final PlaybackSessionContext playbackSessionContext) {

        super(uriProxy,
              transitioner,
              primaryVideoPlayer,
              primaryDiagnosticsController,
              presentationSpecification,
              new AdBreakBufferContext());

        // A copy-on-write set ignores duplicate listeners. updatePlan iterates over a snapshot, so
        // listeners may add or remove themselves during notification.
        mAdPlanUpdateListeners = new CopyOnWriteArraySet<AdPlanUpdateListener>();

        mPresentationEventListener = Preconditions.checkNotNull(playbackEventListener, "presentationEventListener");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mPrimaryVideoPlayer = Preconditions.checkNotNull(primaryVideoPlayer, "primaryVideoPlayer");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mPlaybackSessionContext = playbackSessionContext;
        mPlaybackDataSource = null;
        mUserLaunchedPlayback = false;
    }

    /**
     * Creates a context instance for ad-enabled playback.
     *
     * @param playbackEventListener     The PlaybackEventListener
     * @param uriProxy                  The UriProxy to use.
     * @param transitioner              The AdTransitioner to use.
     * @param executorService           The shared Executor Service
     * @param primaryVideoPlayer        The primary VideoPlayer
     * @param primaryDiagnosticsController The primary DiagnosticsController to use.
     * @param presentationSpecification The VideoSpecification that is describing the designated presentation.
     * @param offerType                 The type of offer. Must not be null.
     * @param playbackSessionContext      object to fetch variables related to playback session
     */
    public AdEnabledPlaybackSharedContext(
            @Nonnull final VideoPlayerLifecyleEventHandler playbackEventListener,
            @Nonnull final AdUriProxy uriProxy,
            @Nonnull final AdTransitioner transitioner,
            @Nonnull final ExecutorService executorService,
            @Nonnull final VideoPlayer primaryVideoPlayer,
            @Nonnull final DiagnosticsController primaryDiagnosticsController,
            @Nonnull final VideoSpecification presentationSpecification,
            @Nonnull final String offerType,
            @Nonnull final PlaybackSessionContext playbackSessionContext) {
       this(playbackEventListener,
            uriProxy,
            transitioner,
            executorService,
            primaryVideoPlayer,
            primaryDiagnosticsController,
            presentationSpecification,
            offerType,
            AdsConfig.getInstance(),
            playbackSessionContext);
    }

    @Override
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener observer) {
        // A new listener immediately receives the current plan, unless it is still the empty
        // placeholder (compared by identity). Re-adding a registered listener returns false and
        // gives no callback.
        if (mAdPlanUpdateListeners.add(observer)) {
            if (getPlan() != EmptyAdPlan.INSTANCE) {
                observer.onPlanUpdated(getPlan());
            }
            return true;
        }
        return false;
    }

    @Override
    public @Nonnull AdsConfig getAdsConfig() {
        return mAdsConfig;
    }

    @Override
    public @Nonnull String getOfferType() {
        return mOfferType;
    }

    @Override
    public @Nonnull AdPlan getPlan() {
        return mPlan.get();
    }

    @Override
    public @Nonnull PlaybackSessionContext getPlaybackSessionContext() {
        return mPlaybackSessionContext;
    }

    @Override
    public @Nonnull VideoPlayerLifecyleEventHandler getPresentationEventListener() {
        return mPresentationEventListener;
    }

    @Override
    public @Nonnull PlaybackEventReporter getPrimaryEventReporter() {
        // Comes from the state machine, so this needs the state machine to be set.
        return getStateMachine().getPrimaryPlayerEventReporter();
    }

    @Override
    public @Nonnull PlaybackDataSource getPrimaryPresentationPlaybackStatus() {
        // When the status was never set, STREAMING is stored and returned. Later calls return
        // STREAMING until the setter is called.
        Preconditions2.checkStateWeakly(mPlaybackDataSource != null,
                "PlaybackInitializationInformation should have been set before accessing it");
        // If the information is null, we will fall back to default streaming
        if (mPlaybackDataSource == null) {
            mPlaybackDataSource = PlaybackDataSource.STREAMING;
        }
        return mPlaybackDataSource;
    }

    @Override
    public @Nonnull ExecutorService getSharedExecutorService() {
        return mExecutorService;
    }

    @Override
    public boolean hasUserLaunchedPlayback() {
        return mUserLaunchedPlayback;
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        // The flag is set and the player notified before the listener runs.
        mUserLaunchedPlayback = true;
        mPrimaryVideoPlayer.notifyUserLaunchedPlayback();

        // The listener runs while holding the lock, so setting or removing a listener waits until
        // the callback returns.
        synchronized (mLockUserLaunchedPlaybackLock) {
            if (userLaunchedPlaybackListener != null) {
                userLaunchedPlaybackListener.userLaunchedPlayback();
            }
        }
    }

    @Override
    public boolean removeAdPlanUpdateListener(final AdPlanUpdateListener observer) {
        return mAdPlanUpdateListeners.remove(observer);
    }

    @Override
    public void removeUserLaunchedPlaybackEventListener() {
        // After removal, notifyUserLaunchedPlayback still sets the flag and notifies the player.
        synchronized (mLockUserLaunchedPlaybackLock) {
            userLaunchedPlaybackListener = null;
        }
    }


    @Override
    public void setPrimaryPresentationPlaybackStatus(@Nonnull final PlaybackDataSource playbackDataSource) {
        // A null source is rejected with NullPointerException, leaving the previous value in
        // place.
        mPlaybackDataSource = Preconditions.checkNotNull(playbackDataSource, "playbackDataSource");
    }

    @Override
    public void setUserLaunchedPlaybackEventListener(final UserLaunchedPlaybackListener listener) {
        synchronized (mLockUserLaunchedPlaybackLock) {
            userLaunchedPlaybackListener = listener;
        }
    }

    @Override
    public void updatePlan(@Nonnull final AdPlan plan) {
        Preconditions.checkNotNull(plan, "AdPlan");
        // The plan is stored before listeners are notified, so a listener calling getPlan sees the
        // new plan.
        mPlan.set(plan);
        for (final AdPlanUpdateListener listener : mAdPlanUpdateListeners) {
            listener.onPlanUpdated(plan);
        }
    }
}
