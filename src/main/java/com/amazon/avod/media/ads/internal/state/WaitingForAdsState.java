package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * State used for delaying playback until an {@link AdPlan} is retrieved.
 */
@Deprecated
public class WaitingForAdsState extends AdEnabledPlaybackState
        implements UserLaunchedPlaybackListener, AsyncAdPlanRetriever.AsyncAdPlanRetrieverListener {

    /**
     * Guards the plan update and mAlreadyNotified against concurrent retrieval callbacks.
     */
    private final Object mAdPlanLock = new Object();
    /**
     * Ensures a completed retrieval fires AD_PLAN_READY at most once.
     */
    private boolean mAlreadyNotified = false;
    private static final String AD_PLAN_METRIC_NAME = "AdPlanRetrieval";
    private static final String NON_SKIPPED_METRIC_NAME = "NonSkipped";
    private static final String SKIPPED_METRIC_NAME = "Skipped";

    private final String mOfferType;
    private final AdsConfig mAdsConfig;

    /**
     * Creates a new instance of the {@link WaitingForAdsState}.
     */
    public WaitingForAdsState(@Nonnull final PlayerStateType playerStateType, @Nonnull final AdPlaybackStateMachineContext context, @Nonnull final String offerType) {
        this(playerStateType, context, offerType, AdsConfig.getInstance());
    }

    /**
     * Creates a new instance of the {@link WaitingForAdsState}, used only for testing purpose.
     */
    @VisibleForTesting
    WaitingForAdsState(final PlayerStateType playerStateType,
            final AdPlaybackStateMachineContext context, final String offerType,
            final AdsConfig adsConfig) {
        super(playerStateType, context);
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    @Override
    public void enter(Trigger<PlayerTriggerType> trigger) {
        /* Make the state machine manager aware of a user launched playback listener
         * so ads are dealt accordingly when a restart is invoked */
        getContext().setUserLaunchedPlaybackEventListener(this);

        // Covers the case where the user had already launched playback before this state was
        // entered.
        skipAdsIfNecessary();
    }

    @Override
    public void exit(Trigger<PlayerTriggerType> trigger) {
        /* Once we are generating an ad plan, the listener for the user launched playback should be removed */
        getContext().removeUserLaunchedPlaybackEventListener();
    }

    /**
     * Updates the {@link AdPlan} used for this state machine if a new and different one is
     * provided.
     *
     * @param adPlan The {@link AdPlan} to use if it is different from what we already have.
     */
    @Override
    public void notifyRetrievalComplete(@Nonnull AdPlan adPlan) {
        Preconditions.checkNotNull(adPlan, "adPlan");
        synchronized (mAdPlanLock) {
            // The plan is replaced only when the retrieved one is not equal to the current one.
            if (!getContext().getPlan().equals(adPlan)) {
                /* Ads plan used for the playback session is replaced by the retrieved
                 * {@link AdPlan} in case they don't represent the same objects */
                getContext().updatePlan(adPlan);
            }
            // Later notifications may still update the plan, but they do not report the metric or
            // trigger again.
            if (!mAlreadyNotified) {
                mAlreadyNotified = true;
                Profiler.reportCounterMetric(new SimpleCounterMetric(AD_PLAN_METRIC_NAME,
                        ImmutableList.of("Metric", mOfferType, NON_SKIPPED_METRIC_NAME)));
                DLog.logf("AdPlan retrieval complete.");
                doTrigger(AdEnabledPlayerTriggers.AD_PLAN_READY);
            }
        }
    }

    /**
     * Skips startup ads playback when the ads config says to skip ads that are not ready
     * for this offer type and the user has launched playback, so the primary content
     * starts straight away.
     */
    @VisibleForTesting
    void skipAdsIfNecessary() {
        // Skipping needs both the config flag for this offer type and a user launch. Otherwise the
        // state waits for retrieval or for userLaunchedPlayback.
        if (mAdsConfig.shouldSkipAdIfNotReady(mOfferType)) {
            if (getContext().hasUserLaunchedPlayback()){
                getContext().getPrimaryEventReporter().reportMetric("AdEvent", "AdPlanSkipped", null, null, null);
                Profiler.reportCounterMetric(new SimpleCounterMetric(AD_PLAN_METRIC_NAME,
                            ImmutableList.of("Metric", mOfferType, SKIPPED_METRIC_NAME)));
                DLog.logf("AdPlan retrieval not yet complete. Skipping ads playback for now.");
                // Fires the same trigger as a completed retrieval, so the machine proceeds on the
                // plan it currently holds.
                doTrigger(AdEnabledPlayerTriggers.AD_PLAN_READY);
            }
        }
    }

    @Override
    public void userLaunchedPlayback() {
        // Reached through the listener registered in enter(). exit() removes it, so this does not
        // fire after the state is left.
        skipAdsIfNecessary();
    }
}
