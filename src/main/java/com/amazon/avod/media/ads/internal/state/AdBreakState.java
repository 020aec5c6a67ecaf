package com.amazon.avod.media.ads.internal.state;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStoppedEvent;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state adbreaks are in. When an adbreak with clips is entered, the content player is paused.
 */
public class AdBreakState extends AdEnabledPlaybackState {

    /**
     * Throws IllegalStateException on a null clip. Lists.transform is a lazy view, so this runs
     * while Joiner iterates inside constructAdString.
     */
    private static final Function<AdClip, String> mToAdIdIterable = new Function<AdClip, String>() {
        @Override
        public String apply(final AdClip adClipId) {
            if (null == adClipId) {
                throw new IllegalStateException("adClipId is NULL");
            }
            return adClipId.getAdId();
        }
    };

    private final PlaybackEventTransport mPlaybackEventTransport;
    private final AdsConfig mAdsConfig;

    /**
     * Constructs an instance and initializes the state with the type of AdEnabledPlayerStateType.
     *
     * @param context the context of the player.
     * @param playbackEventTransport send events to subscribers of episode playback
     */
    public AdBreakState(final AdPlaybackStateMachineContext context,
                        @Nonnull final PlaybackEventTransport playbackEventTransport) {
        this(context, playbackEventTransport, AdsConfig.getInstance());
    }

    /**
     * Constructs an instance and initializes the state with the type of AdEnabledPlayerStateType.
     *
     * @param context the context of the player.
     * @param playbackEventTransport send events to subscribers of episode playback
     * @param adsConfig includes configuration stuff for ads
     */
    @VisibleForTesting
    AdBreakState(final AdPlaybackStateMachineContext context,
                        @Nonnull final PlaybackEventTransport playbackEventTransport,
                        @Nonnull final AdsConfig adsConfig) {
        super(AdEnabledPlayerStateType.AD_BREAK, context);
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport,
                "playbackEventTransport");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    /**
     * Used to parse and build a structured metrics based ad string message
     *
     * @return metrics message, null if ad break or id are null.
     */
    @VisibleForTesting
    @Nullable String constructAdString(@Nullable final AdBreak adBreak) {
        // Produces, for example, "AdBreakId: b1, AdClipIds: a1|a2". A break with no clips gives an
        // empty id list after "AdClipIds: ".
        return adBreak != null
                && adBreak.getId() != null ? String.format(
                "AdBreakId: %s, AdClipIds: %s",
                adBreak.getId(),
                Joiner.on("|").join(
                        Lists.transform(adBreak.getClips(), mToAdIdIterable))) : null;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // make sure the trigger we got was an AdBreakTrigger, otherwise this state does not make
        // sense.
        final AdBreakTrigger adBreakTrigger = CastUtils.castTo(trigger,
                AdBreakTrigger.class);
        // Any trigger that does not cast to AdBreakTrigger fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(adBreakTrigger != null,
                "only AdBreakTrigger triggers are handled.");

        // Reset the buffer context because it may be reused across ads breaks.
        getContext().getAdBreakBufferContext().reset();

        // The video player is put in the background even for an empty break. exit() always
        // restores it.
        getContext().getPrimaryPlayer().getPlaybackExperienceController().setVideoPlayerInBackground(true);
        getContext().getStateMachine().setCyclicReportingPaused(false);

        /*
         * Setup the current ad break for the entire break
         */
        final AdBreak adBreak = adBreakTrigger.getBreak();

        // An empty break neither pauses the content nor becomes the current break. exit() then
        // skips the break-end event and metric but still posts the stopped event.
        if (adBreak.getClips().isEmpty()) {
            doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
        } else {
            getContext().getPrimaryPlayer().pause();
            getContext().setCurrentAdBreak(adBreak);
            adBreak.sendAdBreakStart();
            getContext().getPrimaryEventReporter().reportMetric(
                    "AdEvent",
                    "AdBreakBegin", null,
                    constructAdString(adBreak), null);
            // PLAY_AD fires before the started event is posted, so the clip state runs first.
            doTrigger(AdEnabledPlayerTriggers.PLAY_AD);
            mPlaybackEventTransport.postEvent(new AdPlaybackStartedEvent());

            // When this flag is set, a break-level Playing event is posted here, paired with the
            // Completed event posted in exit().
            if (mAdsConfig.shouldSuppressAdClipStartStartReporting()) {
                mPlaybackEventTransport.postEvent(new AdPlaybackPlayingEvent());
            }
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        if (getContext().getCurrentAdBreak() != null) {
            getContext().getCurrentAdBreak().sendAdBreakEnd();
            // Every clip in the break is marked played, including ones skipped after an error.
            // findNextUnplayedClip will not return them again.
            for (final AdClip adClip : getContext().getCurrentAdBreak()
                    .getClips()) {
                CastUtils.castTo(adClip,
                        AdManagerBasedAdClip.class).setPlayed(true);
            }
            getContext().getPrimaryEventReporter().reportMetric(
                    "AdEvent",
                    "AdBreakEnd", null,
                    constructAdString(getContext().getCurrentAdBreak()), null);
            // Cleared so that a later exit without a new break does not send the break end twice.
            getContext().setCurrentAdBreak(null);
        }
        mPlaybackEventTransport.postEvent(new AdPlaybackStoppedEvent());
        if (mAdsConfig.shouldSuppressAdClipStartStartReporting()) {
            mPlaybackEventTransport.postEvent(new AdPlaybackCompletedEvent());
        }
        getContext().getPrimaryPlayer().getPlaybackExperienceController().setRestrictPlaybackToBufferedContent(false);

        getContext().getPrimaryPlayer().getPlaybackExperienceController().setVideoPlayerInBackground(false);
        getContext().getStateMachine().setCyclicReportingPaused(true);
    }
}
