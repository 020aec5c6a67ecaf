package com.amazon.avod.media.playback.pipeline;

import android.media.MediaCodec;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.VideoConfig;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link MediaPipeline} whose owner runs its feed and drain tasks; each task step polls the decoder
 * for a buffer without waiting.
 */
public class SyncMediaPipeline extends MediaCodecPipelineBase {
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * @param isAudio whether the pipeline plays the audio track
     * @param sessionId the audio session shared by the decoders in tunneled playback, or null
     */
    public SyncMediaPipeline(@Nonnull final MediaSource mediaSource,
                             @Nonnull final MediaSystemSharedContext context,
                             @Nonnull final MediaClock mediaClock,
                             @Nonnull final MediaPipelineContext pipelineContext,
                             @Nonnull final AndroidVideoSurface androidVideoSurface,
                             final boolean isAudio,
                             @Nonnull final VideoConfig videoConfig,
                             @Nullable final Integer sessionId) {
        super(mediaSource, context, mediaClock, pipelineContext, androidVideoSurface, isAudio, videoConfig, sessionId);
    }

    @Override
    public boolean isAsynchronous() {
        return false;
    }

    @Override
    protected void onCodecCreated(@Nonnull final MediaCodec codec) {
        // Buffers are polled from the decoder, so nothing is set up.
    }

    @Override
    protected int obtainInputBufferIndex() {
        return mCodec.dequeueInputBuffer(0);
    }

    @Nullable
    @Override
    protected DecoderOutput obtainOutput() {
        final int index = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
        if (index >= 0) {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(mBufferInfo.offset, mBufferInfo.size, mBufferInfo.presentationTimeUs, mBufferInfo.flags);
            return new DecoderOutput(index, info);
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return new DecoderOutput(mCodec.getOutputFormat());
        }
        // INFO_TRY_AGAIN_LATER, or the output buffers changed, which getOutputBuffer makes no matter.
        return null;
    }

    @Override
    protected void onCodecFlushed() {
        // The decoder forgets the buffers dequeued before the flush; nothing else holds them.
    }

    @Override
    protected void onCodecReleased() {
        // Nothing beyond the decoder was set up.
    }
}
