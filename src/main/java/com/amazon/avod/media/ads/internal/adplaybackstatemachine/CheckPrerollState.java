package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.state.AdBreakTrigger;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether to play an AdBreak first or continue with the Primary asset.
 */
public class CheckPrerollState extends AdEnabledPlaybackState {
    private final AdBreakSelector mBreakSelector;

    /**
     * The possible status of Preroll.
     */
    @VisibleForTesting
    enum PrerollStatus {
        /** Preroll was cached and ready to be played. */
        CACHED(true, "cached"),

        /** Preroll was not cached but required. */
        NOT_CACHED_REQUIRED(true, "not_cached_required"),

        /** Preroll was not cached but not required. */
        NOT_CACHED_NOT_REQUIRED(false, "not_cached_not_required"),

        /** Preroll was not provided by the service for this playback. */
        NOT_AVAILABLE(false, "not_available"),

        /** We started playback from a resume point so we won't play Preroll. */
        RESUME_POINT(false, "resume_point"),
        ;

        /**
         * Decides the branch in enter: true triggers the ad break, false plays the primary
         * content.
         */
        private final boolean mIsPlayable;
        /**
         * This string is sent as the metric value, so renaming it changes the reported data.
         */
        private final String mReportingName;

        PrerollStatus(final boolean isPlayable, final String reportingName) {
            mIsPlayable = isPlayable;
            mReportingName = reportingName;
        }

        /**
         * Getter helper for the user facing name of the Preroll status.
         *
         * @return Human friendly name of the enumeration value.
         */
        public String getReportingName() {
            return mReportingName;
        }

        /**
         * Check the availability of the preroll content.
         *
         * @return true if the preroll is available to be played.
         */
        public boolean isAvailableForPlayback() {
            return mIsPlayable;
        }
    };

    /**
     * Constructor method.
     *
     * @param context {@link AdPlaybackStateMachineContext} object.
     * @param breakSelector {@link AdBreakSelector} selector used to select an {@link AdBreak}.
     */
    public CheckPrerollState(
                @Nonnull final AdPlaybackStateMachineContext context,
                @Nonnull final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.CHECK_PREROLL, context);

        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final TimeSpan playbackStart = getContext().getVideoSpecification().getStartTime();
        final AdBreak selectedBreak = mBreakSelector.selectNextBreak(getContext().getPlan(), playbackStart);

        final PrerollStatus status = checkPrerollStatus(playbackStart, selectedBreak);

        // If the preroll is available to be played then trigger the AdBreak, else we will directly
        // start playing the Primary content.
        if (status.isAvailableForPlayback()) {
            // selectedBreak is non-null here, because every playable status is returned only after
            // the null check.
            doTrigger(new AdBreakTrigger(selectedBreak));
        } else {
            doTrigger(PlayerTriggers.PLAY);
        }

        // Each entry reports exactly one preroll metric, whichever trigger was fired.
        this.reportPrerollStatus(status);
    }

    /**
     * Check the status of the preroll break.
     *
     * @param playbackStart at which point we will be starting playback on primary content
     * @param selectedBreak selected break typically the first break in the plan
     * @return value that describes the status of preroll with helper methods
     */
    @VisibleForTesting
    PrerollStatus checkPrerollStatus(@Nonnull final TimeSpan playbackStart,
                                             @Nullable final AdBreak selectedBreak) {
        // A non-zero start counts as a resume and is checked first, so a resumed playback never
        // plays a preroll, even when a cached break at zero exists.
        if (!playbackStart.isZero()) {
            // Characterize this as a resume...
            return PrerollStatus.RESUME_POINT;
        }

        // If ads services is not providing preroll...
        if (selectedBreak == null || !selectedBreak.getStartTime().equals(TimeSpan.ZERO)) {
            // A break that does not start at exactly zero is a later break, not a preroll, so it
            // is reported as not available.
            return PrerollStatus.NOT_AVAILABLE;
        }

        // Ad services forgot to send a preroll clip. Generally not available
        final List<AdClip> prerollClips = selectedBreak.getClips();
        // This check must come before the caching loop: an empty list would pass that loop with
        // allCached still true and be reported as CACHED.
        if (prerollClips.isEmpty()) {
            // This is a server side bug where "manifests" are vended with an empty ad break.
            DLog.logf("CheckPrerollState - Ad services are vending manifests with an AdBreak and no clip. This is probably a bug.");
            return PrerollStatus.NOT_AVAILABLE;
        }

        final AdPlaybackStateMachineContext context = getContext();
        final String offerType = context.getOfferType();

        // Check each clip; the preroll only counts as cached when every clip is cached.
        boolean allCached = true;
        // One clip that is not preloaded ends the scan, so CACHED means every clip in the break is
        // preloaded.
        for (final AdClip clip : prerollClips) {
            if (!clip.isPreloaded()) {
                allCached = false;
                break;
            }
        }
        if (allCached) {
            return PrerollStatus.CACHED;
        }

        // Not all of the clips were cached.  Based on the configuration it may be ok.
        final boolean skipNotReady = context.getAdsConfig().shouldSkipAdIfNotReady(offerType);
        // The skip setting is read per offer type. If it is false, the result is
        // NOT_CACHED_REQUIRED, which is playable, so the uncached break is still triggered.
        if (skipNotReady) {
            return PrerollStatus.NOT_CACHED_NOT_REQUIRED;
        }
        return PrerollStatus.NOT_CACHED_REQUIRED;
    }

    /**
     * Report the status of Preroll.
     *
     * @param prerollStatus status of Preroll which can be cached, not_cached_required,
     *                      not_cached_not_required, not_available, and resume_point
     */
    private void reportPrerollStatus(@Nonnull final PrerollStatus prerollStatus) {

        DLog.logf("CheckPrerollState - Preroll: %s",
                prerollStatus.getReportingName());
        // The status name is the only value in the "AdEvent"/"AdPreroll" metric; both remaining
        // fields are null.
        getContext().getPrimaryEventReporter().reportMetric(
                "AdEvent",
                "AdPreroll",
                null,
                prerollStatus.getReportingName(),
                null);
    }
}
