/*
 * Builds a new ad-enabled playback state machine on each call, for one of two session kinds, and
 * returns either one as an AdPlaybackStateMachine. The DAG-based machine runs over a shared
 * context supplied by the caller and gets its break selector and ads config here. The PLSM-based
 * machine receives its executor, ad plan factory, URI proxy, Android context and primary
 * presentation from the caller. The factory holds no fields, so calls do not affect each other and
 * may come in any order.
 */
package com.amazon.avod.playback.session;

import android.content.Context;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Builds the state machines that run ad-enabled playback, for the DAG (workflow) based session and for
 * the older player lifecycle (PLSM) based one.
 */
public class AdEnabledPlaybackStateMachineFactory {

    /**
     * @return a state machine over the given shared context, driving the session's primary player.
     */
    @Nonnull
    public AdPlaybackStateMachine newDAGBasedAdEnabledStateMachine(
            @Nonnull final AdPlaybackStateMachineContext sharedContext,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final DiagnosticsOverlayToggler diagnosticsToggler,
            @Nonnull final PlaybackSession playbackSession,
            @Nonnull final AdEnabledVideoPlayer adEnabledVideoPlayer) {
        // Each call creates its own AdBreakSelector, so machines built here never share one. The
        // ads config comes from AdsConfig.getInstance() rather than from the caller.
        return new AdEnabledPlaybackStateMachine(advertisingIdCollector,
                sharedContext,
                new AdBreakSelector(),
                volumeManager,
                AdsConfig.getInstance(),
                diagnosticsToggler,
                playbackSession,
                adEnabledVideoPlayer);
    }

    /**
     * @return the player lifecycle based state machine, which prepares the primary presentation and
     * plays the ad plan that the given factory builds for the title.
     */
    @Nonnull
    public AdPlaybackStateMachine newPLSMBasedAdEnabledStateMachine(
            @Nonnull final ExecutorService executor,
            @Nonnull final AdPlanFactory adPlanFactory,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final DiagnosticsOverlayToggler diagnosticsToggler,
            @Nonnull final Context context,
            @Nonnull final VideoPresentation primaryPresentation,
            @Nonnull final String offerType,
            @Nonnull final AdEnabledVideoPlayer adEnabledVideoPlayer,
            @Nonnull final PlaybackSession playbackSession) {
        // The null check runs inside the log call. A null offer type therefore throws
        // NullPointerException before any machine is built. None of the other arguments is checked
        // here.
        DLog.logf("Creating ad enabled state machine for offer type %s", Preconditions.checkNotNull(offerType, "offerType"));
        // The name is fully qualified because the state package's class is also called
        // AdEnabledPlaybackStateMachine. The simple name already refers to the imported
        // adplaybackstatemachine class used by the DAG variant.
        return new com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackStateMachine(executor,
                adPlanFactory,
                adUriProxy,
                volumeManager,
                advertisingIdCollector,
                diagnosticsToggler,
                context,
                primaryPresentation,
                offerType,
                adEnabledVideoPlayer,
                playbackSession);
    }
}
