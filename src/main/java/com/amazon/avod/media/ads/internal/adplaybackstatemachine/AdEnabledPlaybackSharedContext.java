/*
 * Extends the ad playback state machine context with the ad plan, its update listeners, the
 * presentation reporter, the playback session context and the ads config. The plan is not held
 * here: getPlan reads it from the session context, and updatePlan writes it there and then
 * notifies every registered listener. A newly added listener is handed the current plan at once
 * unless that plan is the EmptyAdPlan singleton. Tasks use the AdTransitioner's executor. The
 * deprecated user-launched-playback and primary-status operations all throw
 * UnsupportedOperationException.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdBreakBufferContext;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.UserLaunchedPlaybackListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.PlaybackSessionContext;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This class holds all the relevant information for playback and
 * other state machine components to function.
 */
public class AdEnabledPlaybackSharedContext extends AdPlaybackStateMachineContext {

    /**
     * A CopyOnWriteArraySet ignores duplicate listeners (add returns false) and lets updatePlan
     * iterate over a snapshot, so listeners may be added or removed while a notification is in
     * progress.
     */
    private final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners = new CopyOnWriteArraySet<>();

    private final VideoPresentationEventReporter mVideoPresentationEventReporter;

    private final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * Fallback offer type, returned when the session's video options carry a null offer type.
     */
    private static final String mDefaultOfferTypeString = "NOT_PROVIDED";

    private final AdsConfig mAdsConfig;

    /**
     * Public constructor
     *
     * @param adUriProxy An instance of {@link AdUriProxy}
     * @param adTransitioner reference to {@link AdTransitioner}
     * @param adEnabledVideoPlayer device specific video player
     * @param diagnosticsController diagnostics controller
     * @param videoSpecification the specification describing content to be played
     * @param videoPresentationEventReporter the reporter instance configured for this presentation
     * @param playbackSessionContext the playback session context
     * @param adsConfig the ads config
     */
    public AdEnabledPlaybackSharedContext(@Nonnull final AdUriProxy adUriProxy,
            @Nonnull final AdTransitioner adTransitioner,
            @Nonnull final VideoPlayer adEnabledVideoPlayer,
            @Nonnull final DiagnosticsController diagnosticsController,
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
            @Nonnull final PlaybackSessionContext playbackSessionContext,
            @Nonnull final AdsConfig adsConfig) {
        // Each context gets its own new AdBreakBufferContext rather than one supplied by the
        // caller.
        super(adUriProxy,
                adTransitioner,
                adEnabledVideoPlayer,
                diagnosticsController,
                videoSpecification,
                new AdBreakBufferContext());

        // Only these three arguments are null-checked here; the rest are handed to the superclass
        // as given.
        mVideoPresentationEventReporter = checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
        mAdsConfig = checkNotNull(adsConfig, "adsConfig");
    }

    @Override
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        boolean result = false;
        // Only a newly added listener gets the immediate callback; adding one already registered
        // returns false and delivers nothing.
        if (mAdPlanUpdateListeners.add(listener)) {
            result = true;
            // This is an identity check against the EmptyAdPlan singleton, so only that exact
            // instance suppresses the immediate callback.
            if (getPlan() != EmptyAdPlan.INSTANCE) {
                // Give the new listener the plan that is already available
                listener.onPlanUpdated(getPlan());
            }
        }
        return result;
    }

    @Nonnull
    @Override
    public AdPlan getPlan() {
        // No cached copy is kept, so this always reflects the plan last stored on the session
        // context, including plans set by other holders of that context.
        return mPlaybackSessionContext.getAdPlan();
    }

    @Nonnull
    @Override
    public PlaybackEventReporter getPrimaryEventReporter() {
        return mVideoPresentationEventReporter.getPlaybackReporter();
    }
    
    @Nonnull
    @Override
    public PlaybackSessionContext getPlaybackSessionContext() {
        return mPlaybackSessionContext;
    }

    @Nonnull
    @Override
    public AdsConfig getAdsConfig() {
        return mAdsConfig;
    }

    @Override
    @Nonnull
    public ExecutorService getSharedExecutorService() {
        // Work submitted here runs on the same executor that drives ad transitions.
        return getAdTransitioner().getExecutor();
    }

    @Override
    @Nonnull
    public String getOfferType() {
        // A null offer type maps to the "NOT_PROVIDED" default, which keeps the method's non-null
        // contract.
        final String offerType = mPlaybackSessionContext.getVideoOptions().getOfferType();
        if (offerType == null) {
            return mDefaultOfferTypeString;
        }

        return offerType;
    }

    @Override
    public boolean removeAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        // Returns false when the listener was not registered.
        return mAdPlanUpdateListeners.remove(listener);
    }

    /**
     * This and the following deprecated methods are not supported by this context and throw
     * UnsupportedOperationException on every call.
     */
    @Deprecated
    @Override
    public void removeUserLaunchedPlaybackEventListener() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public void setPrimaryPresentationPlaybackStatus(@Nonnull final PlaybackDataSource primaryPlaybackStatus) {
        throw new UnsupportedOperationException();
    }

    @Nonnull
    @Override
    @Deprecated
    public PlaybackDataSource getPrimaryPresentationPlaybackStatus() {
        throw new UnsupportedOperationException();
    }
    
    @Nonnull
    @Override
    @Deprecated
    public VideoPlayerLifecyleEventHandler getPresentationEventListener() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean hasUserLaunchedPlayback() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public void notifyUserLaunchedPlayback() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public void setUserLaunchedPlaybackEventListener(final UserLaunchedPlaybackListener userLaunchedPlaybackListener) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void updatePlan(@Nonnull final AdPlan adPlan) {
        // The plan is validated before anything is stored, so a null plan leaves both the session
        // context and the listeners untouched.
        checkNotNull(adPlan, "AdPlan");
        // Store the plan on the session context, then notify listeners
        mPlaybackSessionContext.setAdPlan(adPlan);

        // Listeners run after the plan is stored, so a listener that calls getPlan inside
        // onPlanUpdated sees the new plan.
        for (final AdPlanUpdateListener listener : mAdPlanUpdateListeners) {
            listener.onPlanUpdated(adPlan);
        }
    }

}
