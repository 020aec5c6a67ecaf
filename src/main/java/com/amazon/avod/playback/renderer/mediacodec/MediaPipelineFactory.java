/*
 * Singleton factory that chooses, per call, between an asynchronous and a synchronous
 * MediaPipeline from the first-frame flag and the platform API level. It forwards the same source,
 * context, clock, pipeline context, surface, looping flag, config and session id to either one,
 * and only the asynchronous pipeline receives the executor service. The factory holds no state of
 * its own.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.os.Build;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.pipeline.AsyncMediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.media.playback.pipeline.SyncMediaPipeline;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.VideoConfig;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates {@link MediaPipeline} instances.
 *
 * The asynchronous pipeline is only created when it is requested and the device runs API level 21 or later;
 * otherwise the synchronous pipeline is used.
 */
class MediaPipelineFactory {
    /**
     * Built eagerly, and the private constructor keeps it the only instance.
     */
    private static final MediaPipelineFactory INSTANCE = new MediaPipelineFactory();

    private MediaPipelineFactory() {}

    @Nonnull
    public static MediaPipelineFactory getInstance() {
        return INSTANCE;
    }

    /**
     * sessionId may be null and is passed on unchanged; isLooping and videoConfig likewise go
     * straight to whichever pipeline is built.
     */
    @Nonnull
    public MediaPipeline newMediaPipeline(@Nonnull final MediaSource mediaSource,
                                          @Nonnull final MediaSystemSharedContext context,
                                          @Nonnull final MediaClock mediaClock,
                                          @Nonnull final MediaPipelineContext pipelineContext,
                                          @Nonnull final AndroidVideoSurface androidVideoSurface,
                                          final boolean isLooping,
                                          @Nonnull final VideoConfig videoConfig,
                                          @Nullable final Integer sessionId,
                                          @Nonnull final ScheduledExecutorService executorService,
                                          final boolean renderFirstVideoFrameOnCreated) {
        final MediaPipeline mediaPipeline;
        // Both conditions must hold, since LOLLIPOP is API level 21. A true flag on API 19 yields
        // SyncMediaPipeline, a false flag on API 23 yields SyncMediaPipeline, and a true flag on
        // API 21 yields AsyncMediaPipeline.
        if(renderFirstVideoFrameOnCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPipeline = new AsyncMediaPipeline(mediaSource, context, mediaClock, pipelineContext, androidVideoSurface, isLooping, videoConfig, sessionId, executorService);
        } else {
            // executorService is not passed on this branch, so a caller's executor is not used by
            // the synchronous pipeline.
            mediaPipeline = new SyncMediaPipeline(mediaSource, context, mediaClock, pipelineContext, androidVideoSurface, isLooping, videoConfig, sessionId);
        }

        return mediaPipeline;
    }
}
