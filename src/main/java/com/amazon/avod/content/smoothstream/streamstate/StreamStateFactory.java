/*
 * Assembles the per-stream state objects for playback. The public constructor builds the
 * checkpoint and retention policy factories from the shared store, executor and configs. The
 * package-visible constructor accepts ready-made factories instead. newStreamState creates a
 * StreamStateImpl and initializes it with a fresh retention policy and checkpoint policy before
 * handing it out. newSizeEstimator wraps an existing stream state in a ContentSizeEstimator, whose
 * figures come from the stream index and the default quality level.
 */
package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.CheckpointPolicyFactory;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.RetentionPolicyFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates StreamStateImpls and their size estimators.
 *
 */
public class StreamStateFactory {

    private final SmoothStreamingContentStore mContentStore;
    private final CheckpointPolicyFactory mCheckpointPolicyFactory;
    private final RetentionPolicyFactory mRetentionPolicyFactory;
    private final DefaultQualityConfiguration mQualityDefaults;
    private final SmoothStreamingPlaybackConfig mConfig;

    public StreamStateFactory(@Nonnull final DefaultQualityConfiguration defaultQualityConfiguration,
                              @Nonnull final ExecutorService executorService,
                              @Nonnull final SmoothStreamingContentStore contentStore,
                              @Nonnull final SmoothStreamingPlaybackConfig config,
                              @Nonnull final ContentSessionConfiguration playbackConfig) {
        // The same content store is passed both to the checkpoint policy factory and, through the
        // delegated constructor, to every StreamStateImpl this factory creates.
        this(contentStore,
             new CheckpointPolicyFactory(contentStore, executorService, config, defaultQualityConfiguration),
             new RetentionPolicyFactory(playbackConfig),
             defaultQualityConfiguration,
             config);
    }


    /**
     * Lets tests inject their own policy factories, so the executor and playback configuration are
     * not needed here.
     */
    @VisibleForTesting
    StreamStateFactory(@Nonnull final SmoothStreamingContentStore contentStore,
                       @Nonnull final CheckpointPolicyFactory checkpointPolicyFactory,
                       @Nonnull final RetentionPolicyFactory retentionPolicyFactory,
                       @Nonnull final DefaultQualityConfiguration defaultQualityConfiguration,
                       @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        mContentStore = contentStore;
        mCheckpointPolicyFactory = checkpointPolicyFactory;
        mRetentionPolicyFactory = retentionPolicyFactory;
        mQualityDefaults = defaultQualityConfiguration;
        mConfig = smoothStreamingPlaybackConfig;
   }


    public ContentSizeEstimator newSizeEstimator(@Nonnull final ContentSessionContext context,
                                                 @Nonnull final StreamIndex streamIndex, 
                                                 @Nonnull final StreamReaderState streamState) {
        // The estimate is the default quality bitrate over the stream duration plus a per-fragment overhead;
        // subtitles contribute no bitrate.
        final long streamDurationInNanoseconds = streamIndex.getStreamDurationInNanos();

        // The overhead is looked up per stream type, so video, audio and subtitle streams can each
        // carry a different per-fragment cost.
        final int fragmentOverheadBytes = mConfig.getFragmentOverheadBytes(streamIndex.getType());

        // Because subtitles have a rate of 0, their estimate reduces to the per-file overhead
        // multiplied by the number of chunks. Other types use the bitrate of the default quality
        // level chosen for this context and stream.
        final int contentBytesPerSec = streamIndex.getType() == StreamType.SUBTITLES ? 0 : 
                    mQualityDefaults.getDefaultQualityLevel(context, streamIndex).getBitrate();

        // The chunk count is passed as the number of files, so each chunk is charged the fragment
        // overhead plus the directory allowance. Whether the stream is live decides whether the
        // remaining size can ever drop below the total.
        return new ContentSizeEstimator(streamState,
                streamDurationInNanoseconds,
                contentBytesPerSec,
                streamIndex.getNumChunks(),
                fragmentOverheadBytes,
                context.getSpecification().isLiveStream());
    }

    public StreamStateImpl newStreamState(@Nonnull final ContentSessionContext context,
                                          @Nonnull final StreamIndex streamIndex,
                                          @Nullable final ContentViewPersistence persistence) {

        // The content store and playback config are shared by every stream state this factory
        // creates, while the policies below are created fresh for each call.
        final StreamStateImpl streamStateImpl =
                new StreamStateImpl(
                        mContentStore,
                        mConfig);

        // initialize runs before the object is returned, so callers never see a StreamStateImpl
        // without its policies. The persistence argument may be null and is only handed on to the
        // checkpoint policy factory.
        streamStateImpl.initialize(
                context,
                streamIndex,
                mRetentionPolicyFactory.newRetentionPolicy(context),
                mCheckpointPolicyFactory.newCheckpointPolicy(context, streamIndex, persistence));

        return streamStateImpl;
    }
}
