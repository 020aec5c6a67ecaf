/*
 * Builds the checkpoint policy a content session uses to save and restore its download progress,
 * choosing it by session type. Download and progressive playback sessions get a
 * StatFileCheckpointPolicy, which is given the configured save interval and bound to the session
 * context and stream index. Live streaming or live cache sessions get a
 * LiveRefreshCheckpointPolicy backed by the given persistence. Non-live streaming and
 * content-cache sessions get a no-op policy, and any other session type throws
 * IllegalArgumentException.
 */
package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Responsible for making CheckpointPolicy
 */
public class CheckpointPolicyFactory {
    /**
     * Only read for the save interval that sets how often stat files are written.
     */
    private final SmoothStreamingPlaybackConfig mConfig;
    private final SmoothStreamingContentStore mContentStore;
    /**
     * Handed to each StatFileCheckpointPolicy, which runs its stat-file writes on this executor
     * rather than on the caller's thread.
     */
    private final ExecutorService mExecutor;
    private final DefaultQualityConfiguration mDefaultQualityConfiguration;

    /**
     * Sets up required dependencies for CheckpointPolicy factory.
     *
     * @param contentStore mContentStore.
     * @param executor ExecutorService.
     * @param config PlaybackConfig.
     * @param defaultQualityConfiguration DefaultQualityConfiguration for getting default quality in groups.
     */
    public CheckpointPolicyFactory(@Nonnull final SmoothStreamingContentStore contentStore,
                                   @Nonnull final ExecutorService executor,
                                   @Nonnull final SmoothStreamingPlaybackConfig config,
                                   @Nonnull final DefaultQualityConfiguration defaultQualityConfiguration) {
        mConfig = config;
        mContentStore = contentStore;
        mExecutor = executor;
        mDefaultQualityConfiguration = defaultQualityConfiguration;
    }

    /**
     * Constructs a new checkpoint policy for the given content session.
     *
     * @param context The current content session's context.
     * @param streamIndex The current content session's StreamIndex.
     * @return The new CheckpointPolicy.
     */
    public CheckpointPolicy newCheckpointPolicy(@Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex streamIndex, @Nonnull final ContentViewPersistence contentViewPersistence) {
        // All three arguments are checked before the switch, so a null fails fast with its
        // parameter name even for session types that ignore it, such as contentViewPersistence
        // outside live sessions.
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(streamIndex, "streamIndex");
        Preconditions.checkNotNull(contentViewPersistence, "contentViewPersistence");

        final CheckpointPolicy policy;
        switch (context.getSessionType()) {
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                // The modulus and initialize calls must both happen before the policy is returned,
                // because checkpoint reads the stream index; an interval of 5 writes a stat file
                // on every fifth checkpoint call and again when the last chunk is reached, while
                // an interval of zero or less makes setCheckpointModulus throw
                // IllegalStateException.
                StatFileCheckpointPolicy mPolicy = new StatFileCheckpointPolicy(mContentStore, mExecutor,
                        mDefaultQualityConfiguration);
                mPolicy.setCheckpointModulus(mConfig.getSaveStatusInterval());
                mPolicy.initialize(context, streamIndex);
                policy = mPolicy;
                break;
            case LIVE_CACHE:
            case STREAMING:
                // contentViewPersistence is used only on this branch, and only when the
                // specification is live.
                policy = context.getSpecification().isLiveStream() ?
                        new LiveRefreshCheckpointPolicy(contentViewPersistence) : new NoopCheckpointPolicy();
                break;
            case CONTENT_CACHE:
                // Cache only sessions save no statuses
                policy = new NoopCheckpointPolicy();
                break;
            default:
                // Any session type not listed above, including one added to the enum later, ends
                // here.
                throw new IllegalArgumentException("Invalid sessionType!");
        }

        return policy;
    }
}
