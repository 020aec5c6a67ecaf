/*
 * Builds the ad plan for an ad manifest. initialize creates and initializes one ad break per
 * manifest entry through the factory and keeps those that start no later than the content length
 * plus a 2 s margin. Breaks that start later are reported as duration mismatches and dropped, and
 * breaks that throw a MediaException are reported to the playback event reporter and skipped. The
 * kept breaks are then sorted with AdBreakTimeBasedComparator, and the query methods read that
 * sorted list.
 */
package com.amazon.avod.media.ads.internal;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 *  A plan of ads to be played given a {@link AdManifest}
 */
class AdManagerBasedAdPlan implements AdPlan {
    /**
     * Tolerance past the content end. With 3,600,000 ms of content, a break at 3,601,500 ms is
     * kept, but one at 3,602,500 ms is dropped.
     */
    private static final TimeSpan OFFSET_MARGIN = TimeSpan.fromMilliseconds(2000);  // milliseconds

    /**
     * Only breaks that passed the position check; sorted at the end of initialize.
     */
    private final List<AdBreak> mBreaks = Lists.newLinkedList();
    private final AdManagerBasedFactory mAdManagerBasedFactory;

    private final AdErrorReporter mAdErrorSender;
    private final String mOfferType;
    private final boolean mShowCountdownTimer;

    /**
     * <p>
     * The QOS transport for posting events.
     * </p>
     * <p>
     * This class is designed to send QOS events through this {@link #mQOSCommunicationService}
     * that is created and maintained elsewhere.
     * </p>
     */
    @Nonnull
    private final QOSCommunicationService mQOSCommunicationService;

    /**
     * Package scoped constructor to inject {@link AdErrorReporter} for unit testing.
     */
    @VisibleForTesting
    AdManagerBasedAdPlan(
            @Nonnull final AdManagerBasedFactory adManagerBasedFactory,
            @Nonnull final AdErrorReporter adErrorReporter,
            @Nonnull final String offerType,
            final boolean showCountdownTimer,
            @Nonnull final QOSCommunicationService qosCommunicationService) {
        mAdManagerBasedFactory = Preconditions.checkNotNull(adManagerBasedFactory);
        mAdErrorSender = Preconditions.checkNotNull(adErrorReporter);
        mOfferType = Preconditions.checkNotNull(offerType);
        mShowCountdownTimer = showCountdownTimer;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Constructs a new {@link AdManagerBasedAdPlan} that reports ad errors on the given executor.
     */
    public AdManagerBasedAdPlan(
            final AdManagerBasedFactory adManagerBasedFactory,
            final ExecutorService executor,
            @Nonnull final String offerType,
            final boolean showCountdownTimer,
            @Nonnull final QOSCommunicationService qosCommunicationService) {
        // Ad errors are sent on the given executor through a new AdErrorReporter.
        this(adManagerBasedFactory,
                new AdErrorReporter(executor),
                offerType,
                showCountdownTimer,
                qosCommunicationService);
    }

    private boolean isAdBreakWithinPrimaryContent(final AdBreakInfo breakInfo, final TimeSpan primaryContentDuration) {
        // Uses the same offset resolution as the ad break itself. The bound is inclusive, so a
        // break exactly at content length plus the margin is kept.
        return TimeSpan.fromMilliseconds(breakInfo.getOffset().getDuration(primaryContentDuration.getTotalMilliseconds()).getTotalMilliseconds())
                .lessThanEquals(TimeSpan.add(primaryContentDuration, OFFSET_MARGIN));
    }

    private void reportAdBreakBeyondPrimaryContent(final AdBreakInfo adBreakInfo, final TimeSpan primaryContentDuration) {
        final String errorMessage = String.format("adBreak (%s) was not added to addPlan because it extended past primaryContent length %s"
                + ", AdBreakPosition: %s.", adBreakInfo.getId(), primaryContentDuration,
                adBreakInfo.getOffset().getDuration(primaryContentDuration.getTotalMilliseconds()));
        DLog.logf(errorMessage);

        // The pod and every buffet entry are each reported as PLAYER_EXPECTING_DIFFERENT_DURATION.
        // A single retriable event carrying a ContentException is also posted for the whole break.
        mAdErrorSender.sendError(adBreakInfo.getAdPod(), AdInfoErrorCode.PLAYER_EXPECTING_DIFFERENT_DURATION);
        mQOSCommunicationService.getEventTransport().postEvent(
                new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                new ContentException(ContentException.ContentError.UNKNOWN_ERROR, errorMessage)));

        for (final AdInfo adInfo : adBreakInfo.getAdBuffet()) {
            mAdErrorSender.sendError(adInfo, AdInfoErrorCode.PLAYER_EXPECTING_DIFFERENT_DURATION);
        }
    }

    @Nonnull
    @Override
    public List<AdBreak> getBreaks() {
        return Collections.unmodifiableList(mBreaks);
    }

    @Override
    public boolean hasPlayableAds() {
        // True if any break has at least one clip; false when there are no breaks.
        for (final AdBreak adBreak : mBreaks) {
            if (!adBreak.getClips().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public void initialize(final AdManifest manifest, final TimeSpan primaryContentDuration,
                           final PlaybackEventReporter playbackEventReporter) {
        for (final AdBreakInfo adBreakInfo : manifest.getAdBreaks()) {
            // Each break has its own try, so one failing break does not stop the rest of the
            // manifest.
            try {
                final AdManagerBasedAdBreak adBreak = mAdManagerBasedFactory.newAdBreak();
                // The break is fully initialized, including its document retrieval and clip
                // errors, before the position check, so a break that is later dropped has already
                // done that work.
                adBreak.initialize(adBreakInfo, primaryContentDuration);

                if (isAdBreakWithinPrimaryContent(adBreakInfo, primaryContentDuration))  {
                    mBreaks.add(adBreak);
                } else {
                    // Ad breaks starting past the end of the primary content are dropped and reported
                    reportAdBreakBeyondPrimaryContent(adBreakInfo, primaryContentDuration);
                }
            } catch (final MediaException ex) {
                DLog.warnf("An ad break (%s) failed to initialize. Exception: %s", adBreakInfo.getId(), ex);

                final String message = String.format("Ad Break Id: %s", adBreakInfo.getId());
                playbackEventReporter.reportError("AdBreakInitializationError", ex.getMessage(), message);
            }
        }

        // Sorting happens only after every break is added, so the manifest's order does not
        // matter.
        Collections.sort(mBreaks, AdBreakTimeBasedComparator.INSTANCE);
    }

    @Override
    public boolean isDraper() {
        // True for every offer type except exactly "AD_SUPPORTED"; the offer type cannot be null,
        // because the constructor checks it.
        return !"AD_SUPPORTED".equals(mOfferType);
    }

    @Override
    public boolean showCountdownTimer() {
        return mShowCountdownTimer;
    }
}
