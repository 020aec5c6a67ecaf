/*
 * Runs once per ad clip: enter takes the next unplayed clip of the context's current ad break,
 * builds its presentation and, on success, makes it the context's current clip, reports an
 * AdClipBegin metric, switches diagnostics to the clip, announces its player and fires a
 * PrepareClipTrigger. If no clip remains or the presentation cannot be built, it fires NO_MORE_ADS
 * instead. exit undoes that work for whatever clip the context holds, so it does nothing when
 * enter never set one. Marking each finished clip as played is what lets the next enter move on to
 * the following clip.
 */
package com.amazon.avod.media.ads.internal.state;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClipVideoPlayerSetEvent;
import com.amazon.avod.media.ads.AdClipVideoPlayerUnsetEvent;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * State that is entered right before each ad clip in the ad break. Responsible for setting and
 * unsetting the playbackSession player for each ad.
 * Context keeps track of deciding which clip should be played next in an adbreak.
 */
public class AdClipState extends AdEnabledPlaybackState {

    private final DiagnosticsOverlayToggler mDiagnosticsToggler;

    @Nonnull
    private final AdEventTransport mAdEventTransport;

    /**
     * Create an AdClipState.
     *
     * @param context the shared context
     * @param diagnosticsToggler DiagnosticsOverlayToggler instance
     * @param adEventTransport transport for ad clip player events
     */
    public AdClipState(final AdPlaybackStateMachineContext context, final DiagnosticsOverlayToggler diagnosticsToggler,
                       @Nonnull final AdEventTransport adEventTransport) {
        super(AdEnabledPlayerStateType.AD_CLIP, context);
        mDiagnosticsToggler = diagnosticsToggler;
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
    }

    @VisibleForTesting
    private MetricsBuilder constructMetricsBuilder(final AdManagerBasedAdClip adClip) {
        return new MetricsBuilder()
                .adId(adClip.getAdId())
                .eventType("AdEvent");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // enter expects the context to already hold the ad break; a null break would fail on the
        // next line.
        final AdBreak currentAdBreak = getContext().getCurrentAdBreak();
        final AdManagerBasedAdClip adClip = CastUtils.castTo(currentAdBreak.findNextUnplayedClip(),
                                                             AdManagerBasedAdClip.class);
        if (adClip == null) {
            doTrigger(new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.NO_MORE_ADS));
        } else {
            boolean hasPresentation;

            // Any exception from building the presentation is treated like a false result, so the
            // break ends through NO_MORE_ADS rather than the error reaching the state machine.
            try {
                hasPresentation = adClip.createPresentation(getContext()
                                                          .getPrimaryEventReporter()
                                                          .getUserWatchSessionId(),
                                                          getContext().getPlaybackSessionContext()
                                                          .getContentSession()
                                                          .getConsumptionId());
            } catch (final Exception e) {
                DLog.exceptionf(e, "Error creating presentation for clip.");
                hasPresentation = false;
            }

            if (hasPresentation) {
                // The clip becomes current only on this success path, so exit has nothing to undo
                // after a failed presentation.
                getContext().setCurrentAdClip(adClip);
                final MetricsBuilder metricsBuilder = constructMetricsBuilder(adClip)
                        .eventSubtype("AdClipBegin");

                getContext().getPrimaryEventReporter().reportMetric(metricsBuilder);

                final DiagnosticsController srcPrimaryDiagnosticsController =
                        getContext().getPrimaryDiagnosticsController();
                final DiagnosticsController dstPrimaryDiagnosticsController =
                        adClip.getPresentation().getDiagnosticsController();
                // The overlay moves from the primary controller to the clip's controller; exit
                // calls toggle with the two swapped to move it back.
                mDiagnosticsToggler.toggle(srcPrimaryDiagnosticsController, dstPrimaryDiagnosticsController);
                mAdEventTransport.postEvent(new AdClipVideoPlayerSetEvent(adClip.getPlayer()));

                // The trigger carries the clip itself.
                doTrigger(new PrepareClipTrigger(adClip));
            } else {
                doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
            }
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        final AdManagerBasedAdClip currentAdClip = getContext().getCurrentAdClip();
        if (currentAdClip != null) {
            final DiagnosticsController srcPrimaryDiagnosticsController =
                    getContext().getPrimaryDiagnosticsController();
            final DiagnosticsController dstPrimaryDiagnosticsController =
                    currentAdClip.getPresentation().getDiagnosticsController();
            mDiagnosticsToggler.toggle(dstPrimaryDiagnosticsController, srcPrimaryDiagnosticsController);
            mAdEventTransport.postEvent(new AdClipVideoPlayerUnsetEvent(currentAdClip.getPlayer()));

            // A null trigger skips the ad events below but still runs the full cleanup.
            if (trigger != null) {
                // COMPLETED sends a complete event and SHUTDOWN a close event; AD_CLIP_ERROR and
                // any other trigger type send neither.
                if (trigger.getType() == StandardPlayerTriggerType.COMPLETED) {
                    currentAdClip.sendCompleteEvent(getContext().getOfferType());
                } else if (trigger.getType() == StandardPlayerTriggerType.SHUTDOWN) {
                    currentAdClip.sendCloseEvent(getContext().getOfferType());
                } else if (trigger.getType() == AdEnabledPlayerTriggerType.AD_CLIP_ERROR) {
                    // Do nothing on error
                }
            }

            final MetricsBuilder metricsBuilder = constructMetricsBuilder(currentAdClip)
                    .eventSubtype("AdClipEnd");

            getContext().getPrimaryEventReporter().reportMetric(metricsBuilder);
            // The presentation is released only after its diagnostics controller and the clip's
            // player have been used above.
            currentAdClip.releasePresentation();
            // Without this, findNextUnplayedClip would return the same clip on the next enter and
            // the break would repeat it.
            currentAdClip.setPlayed(true);
            // Clearing the current clip keeps a later exit from undoing this clip a second time.
            getContext().setCurrentAdClip(null);
        }
    }
}
