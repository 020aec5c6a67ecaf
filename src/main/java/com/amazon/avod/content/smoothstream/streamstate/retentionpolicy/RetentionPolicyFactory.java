/*
 * Chooses the RetentionPolicy for a content session from its session type. Download and
 * progressive sessions keep everything. Content cache uses a fixed window from the current play
 * position to the end of the content. Streaming uses a live or non-live sliding window. Live cache
 * wraps a live-cache sliding window and the streaming policy in a composite that switches between
 * them when the player binds. For live content,
 * LiveRetentionPolicy.Companion.getLiveRetentionPolicy picks among three policies from the
 * playback config and an experiment value. All second-based config values are converted to
 * nanoseconds to match fragment timestamps.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This factory creates the appropriate {@link RetentionPolicy} based on the current {@link ContentSession}.
 *
 */
public class RetentionPolicyFactory {
    private final ContentSessionConfiguration mPlaybackConfig;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    /**
     * Initializes the retentionPolicyFactory with playback configuration for a new content fetch session.
     *
     * @param playbackConfig Current PlaybackConfiguration.
     */
    public RetentionPolicyFactory(@Nonnull final ContentSessionConfiguration playbackConfig) {
        // The public constructor always uses the shared SmoothStreamingPlaybackConfig singleton.
        this(playbackConfig, SmoothStreamingPlaybackConfig.INSTANCE);
    }

    private RetentionPolicyFactory(@Nonnull final ContentSessionConfiguration playbackConfig,
                                   @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
    }

    /**
     * Creates an instance of {@link RetentionPolicy}.
     * @param context ContentSessionContext is needed because the policy may require the specification
     */
    @Nonnull
    private RetentionPolicy createRetentionPolicyForStreaming(final @Nonnull ContentSessionContext context) {
        final RetentionPolicy retentionPolicy;

        if (context.getSpecification().isLiveStream()) {
            // The experiment value is passed through as it is; the companion method decides how it
            // and the config map to a policy.
            final LiveRetentionPolicy policy = LiveRetentionPolicy.Companion.getLiveRetentionPolicy(mSmoothStreamingPlaybackConfig,
                    ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_245364"));
            DLog.logf("RetentionPolicy: selecting %s for %s", policy.name(), context.getSpecification().getContentType());
            switch (policy) {
                case ASCENDING_LIVE_EDGE_SLIDING_WINDOW:
                    retentionPolicy = new AscendingLiveEdgeSlidingWindowPolicy(context.getState(), context.getHeuristics());
                    break;
                case DYNAMIC_DURATION_SLIDING_WINDOW:
                    retentionPolicy = new DynamicSlidingWindowPolicy(context.getState(), context.getHeuristics());
                    break;
                // Any other LiveRetentionPolicy value gets a plain sliding window that uses the
                // live look-ahead instead of the non-live one.
                default:
                    retentionPolicy = new SlidingWindowPolicy(
                            TimeUnit.SECONDS.toNanos(mPlaybackConfig.getBufferLookBehindSeconds()),
                            TimeUnit.SECONDS.toNanos(mPlaybackConfig.getLiveBufferLookAheadSeconds()));
                    break;
            }
        } else {
            DLog.logf("RetentionPolicy: selecting SlidingWindowPolicy for %s", context.getSpecification().getContentType());
            // With a 30 s look-behind, a 60 s look-ahead and the playhead at 100 s, fragments
            // overlapping [70 s, 160 s] are kept.
            retentionPolicy = new SlidingWindowPolicy(
                    TimeUnit.SECONDS.toNanos(mPlaybackConfig.getBufferLookBehindSeconds()),
                    TimeUnit.SECONDS.toNanos(mPlaybackConfig.getBufferLookAheadSeconds()));
        }

        return retentionPolicy;
    }

    /**
     * Creates an instance of {@link RetentionPolicy}.
     * @param context ContentSessionContext is needed because the policy may require the specification
     * @return a newly constructed {@link RetentionPolicy} based on the current session type.
     */
    @Nonnull
    public RetentionPolicy newRetentionPolicy(@Nonnull final ContentSessionContext context) {
        final RetentionPolicy retentionPolicy;

        switch (context.getSessionType()) {
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                retentionPolicy = new InfiniteCachePolicy();
                break;
            case CONTENT_CACHE:
                // The play position is read once here, so this policy's window is fixed for the
                // session.
                retentionPolicy = new FixedWindowPolicy(context.getSpecification(), context.getState().getPlayPositionInNanos());
                break;

            // createRetentionPolicyForStreaming is called now, so the post-bind streaming policy
            // is built up front, and for live content it already holds the session state and
            // heuristics before the player binds.
            case LIVE_CACHE:
                // Before the player binds, the live cache window applies; afterwards, the streaming policy.
                retentionPolicy = new CompositeRetentionPolicy(
                        new SlidingWindowPolicy(
                                TimeUnit.SECONDS.toNanos(mPlaybackConfig.getLiveCacheBufferLookBehindSeconds()),
                                TimeUnit.SECONDS.toNanos(mPlaybackConfig.getLiveCacheBufferLookAheadSeconds())),
                        createRetentionPolicyForStreaming(context));
                break;
            case STREAMING:
                retentionPolicy = createRetentionPolicyForStreaming(context);
                break;
            default:
                // Any session type not handled above fails here instead of returning a null
                // policy.
                throw new IllegalStateException(String.format("Unrecognized ContentSessionType %s!", context.getSessionType()));
        }

        return retentionPolicy;
    }
}
