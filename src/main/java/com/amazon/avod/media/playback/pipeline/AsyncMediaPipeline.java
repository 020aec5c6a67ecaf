/*
 * Runs a MediaCodec in its asynchronous callback mode. Callbacks on a dedicated HandlerThread put
 * free input indices and decoder outputs, format changes included, into two bounded queues; a
 * repeating executor task then empties them through the base class's feed and drain, which read
 * the queues via obtainInputBufferIndex and obtainOutput. start schedules the task once and stop
 * cancels it, while the flush and release hooks empty the queues. A full queue, a codec error or a
 * failure inside the task is stored as the pipeline error.
 */
package com.amazon.avod.media.playback.pipeline;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.google.common.base.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link MediaPipeline} that drives itself: the decoder announces its free input buffers and its
 * outputs through callbacks, which are queued, and a task on the executor feeds and drains them while the
 * pipeline runs. Errors met there are thrown by {@link #checkPipelineError}.
 */
public class AsyncMediaPipeline extends MediaCodecPipelineBase {
    private final ScheduledExecutorService mExecutorService;
    /**
     * Filled by the callback thread and read by the executor task; the blocking queue lets the two
     * threads share it without a lock.
     */
    private final BlockingQueue<Integer> mInputBufferIndices;
    private final BlockingQueue<DecoderOutput> mOutputs;
    private final int mTaskIntervalMillis;
    @Nullable
    private HandlerThread mCallbackThread;
    @Nullable
    private ScheduledFuture<?> mPipelineTask;

    /**
     * @param isAudio whether the pipeline plays the audio track
     * @param sessionId the audio session shared by the decoders in tunneled playback, or null
     * @param executorService runs the feed and drain task
     */
    public AsyncMediaPipeline(@Nonnull final MediaSource mediaSource,
                              @Nonnull final MediaSystemSharedContext context,
                              @Nonnull final MediaClock mediaClock,
                              @Nonnull final MediaPipelineContext pipelineContext,
                              @Nonnull final AndroidVideoSurface androidVideoSurface,
                              final boolean isAudio,
                              @Nonnull final VideoConfig videoConfig,
                              @Nullable final Integer sessionId,
                              @Nonnull final ScheduledExecutorService executorService) {
        super(mediaSource, context, mediaClock, pipelineContext, androidVideoSurface, isAudio, videoConfig, sessionId);
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        final MediaDefaultConfiguration config = MediaDefaultConfiguration.getInstance();
        // Both queues get the same configured capacity, and offer never waits, so the codec's
        // callback thread is not blocked when one fills.
        mInputBufferIndices = new LinkedBlockingQueue<>(config.getAsyncBlockingQueueSize());
        mOutputs = new LinkedBlockingQueue<>(config.getAsyncBlockingQueueSize());
        mTaskIntervalMillis = config.getAsyncTaskRetryIntervalMillis();
    }

    @Override
    public boolean isAsynchronous() {
        return true;
    }

    @Override
    protected void onCodecCreated(@Nonnull final MediaCodec codec) {
        // Callbacks get their own looper thread, named with the pipeline tag, so they do not run
        // on the executor that drains the queues.
        mCallbackThread = new HandlerThread("MediaPipeline:" + mTag);
        mCallbackThread.start();
        // MediaCodec accepts setCallback only before configure; the handler sends every callback
        // below to the thread just started.
        codec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@Nonnull final MediaCodec mediaCodec, final int index) {
                if (!mInputBufferIndices.offer(index)) {
                    setPipelineError(new PlaybackException(PlaybackError.UNEXPECTED_RENDERER_STATE,
                            String.format("The %s input buffer queue is full", mTag)));
                }
            }

            @Override
            public void onOutputBufferAvailable(@Nonnull final MediaCodec mediaCodec, final int index,
                                                @Nonnull final MediaCodec.BufferInfo info) {
                // The fields are copied into a new BufferInfo so the queued entry keeps its own
                // values after this callback returns.
                final MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                copy.set(info.offset, info.size, info.presentationTimeUs, info.flags);
                if (!mOutputs.offer(new DecoderOutput(index, copy))) {
                    setPipelineError(new PlaybackException(PlaybackError.UNEXPECTED_RENDERER_STATE,
                            String.format("The %s output queue is full", mTag)));
                }
            }

            @Override
            public void onError(@Nonnull final MediaCodec mediaCodec, @Nonnull final MediaCodec.CodecException e) {
                setPipelineError(newPipelineException("decode", e));
            }

            @Override
            public void onOutputFormatChanged(@Nonnull final MediaCodec mediaCodec, @Nonnull final MediaFormat format) {
                // A format change goes into the same queue as the buffers, so drain sees it in
                // order between the outputs before and after it.
                if (!mOutputs.offer(new DecoderOutput(format))) {
                    setPipelineError(new PlaybackException(PlaybackError.UNEXPECTED_RENDERER_STATE,
                            String.format("The %s output queue is full", mTag)));
                }
            }
        }, new Handler(mCallbackThread.getLooper()));
    }

    @Override
    public void start() throws PlaybackException {
        super.start();
        synchronized (mLock) {
            // The null check makes a second start leave the running task alone; with a zero delay
            // the first pass runs at once, and each later pass begins the configured interval
            // after the last one ended.
            if (mPipelineTask == null) {
                mPipelineTask = mExecutorService.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        runPipelineSteps();
                    }
                }, 0, mTaskIntervalMillis, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (mLock) {
            if (mPipelineTask != null) {
                // cancel(false) does not interrupt a pass already running; that pass runs to its
                // end.
                mPipelineTask.cancel(false);
                mPipelineTask = null;
            }
        }
        super.stop();
    }

    @Override
    public void release() {
        // The task is cancelled before the base class releases the codec.
        stop();
        super.release();
    }

    /**
     * Feeds and drains until neither makes progress; an error ends the work until the pipeline is flushed.
     */
    private void runPipelineSteps() {
        try {
            checkPipelineError();
            boolean isProgressing = true;
            while (isProgressing) {
                // The non-short-circuit | runs drain even when feed made progress; the loop ends
                // only when both return false, so feed true with drain false loops again.
                isProgressing = feed() | drain();
            }
        } catch (final PlaybackException e) {
            setPipelineError(e);
            // stop cancels this task from within it, so no further passes are scheduled after an
            // error.
            stop();
        } catch (final RuntimeException e) {
            setPipelineError(newPipelineException("run", e));
            stop();
        }
    }

    @Override
    protected int obtainInputBufferIndex() {
        final Integer index = mInputBufferIndices.poll();
        // -1 means no buffer is free, the same value MediaCodec.dequeueInputBuffer returns when it
        // has none.
        return index != null ? index : -1;
    }

    @Nullable
    @Override
    protected DecoderOutput obtainOutput() {
        // Returns null when no output or format change is queued, without waiting.
        return mOutputs.poll();
    }

    @Override
    protected void onCodecFlushed() {
        // The indices announced before the flush are no longer valid.
        mInputBufferIndices.clear();
        mOutputs.clear();
    }

    @Override
    protected void onCodecReleased() {
        mInputBufferIndices.clear();
        mOutputs.clear();
        if (mCallbackThread != null) {
            // quitSafely lets messages already due be handled before the looper stops; clearing
            // the field makes a second release do nothing more here.
            mCallbackThread.quitSafely();
            mCallbackThread = null;
        }
    }
}
