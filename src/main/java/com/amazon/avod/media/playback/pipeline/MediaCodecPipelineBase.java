/*
 * Runs one track's MediaCodec decoder through configure, start, feed and drain, flush and release,
 * and leaves subclasses to decide only how input indices and outputs are obtained. configure picks
 * a decoder from the platform codec list and creates it. feed copies one sample from the media
 * source into an input buffer, queued as a secure buffer when the crypto session gives crypto
 * info, and records the sample's presentation time in a priority queue. drain takes one output,
 * writes audio to the AudioTrackSink or schedules video against the media clock, and then pops the
 * queue up to that time. Decoder state, the pending input and output and the queue are read and
 * written under mLock. Status values read without the lock are volatile.
 */
package com.amazon.avod.media.playback.pipeline;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.amazon.avod.media.drm.DrmCryptoSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * The work shared by the {@link MediaCodec} pipelines: choosing and configuring the decoder, feeding it the
 * samples of the media source (decrypted through the crypto session), and rendering its output, video
 * frames against the media clock and audio through an {@link AudioTrackSink}. Subclasses say only how
 * decoder buffers are obtained.
 */
abstract class MediaCodecPipelineBase implements MediaPipeline {
    /**
     * A decoded output taken from the decoder: a buffer, or a change of the output format.
     */
    static final class DecoderOutput {
        /**
         * Decoder output buffer index, or -1 for a format change, which has no buffer to release.
         */
        final int mIndex;
        @Nonnull
        final MediaCodec.BufferInfo mInfo;
        @Nullable
        final MediaFormat mNewFormat;

        /**
         * Wraps a decoded buffer; mNewFormat stays null, which is how drain tells this case from a
         * format change.
         */
        DecoderOutput(final int index, @Nonnull final MediaCodec.BufferInfo info) {
            mIndex = index;
            mInfo = info;
            mNewFormat = null;
        }

        /**
         * The -1 index and the blank BufferInfo keep mInfo non-null, so
         * getNextBufferedPresentationTimeUs and drain can read it; callers detect this case by
         * mNewFormat, not by the index.
         */
        DecoderOutput(@Nonnull final MediaFormat newFormat) {
            mIndex = -1;
            mInfo = new MediaCodec.BufferInfo();
            mNewFormat = newFormat;
        }
    }

    /**
     * Held by configure, start, flush, release, feed, drain and the buffered-time query, so none
     * of them sees the codec or the pending state half updated.
     */
    protected final Object mLock = new Object();
    protected final MediaSource mMediaSource;
    protected final MediaClock mMediaClock;
    protected final RendererDebugTracker mDebugTracker;
    protected final boolean mIsAudio;
    protected final String mTag;
    private final VideoConfig mVideoConfig;
    /**
     * When non-null, a video decoder is configured for tunneled playback with this id as its audio
     * session, and an audio pipeline passes it to its sink.
     */
    @Nullable
    private final Integer mTunnelingSessionId;
    private final MediaDefaultConfiguration mConfig;
    private final ConditionalLoggingTimer mTimer = ConditionalLoggingTimer.create();
    /**
     * Exists only for an audio pipeline, so for video getTimeSource returns null and the speed and
     * volume setters do nothing.
     */
    @Nullable
    private final AudioTrackSink mAudioSink;

    @GuardedBy("mLock")
    protected MediaCodec mCodec;
    /**
     * Set once the codec has started; until then feed and drain return false, and flush and
     * release only flush or stop a codec that has started.
     */
    @GuardedBy("mLock")
    private boolean mIsCodecStarted;
    /**
     * An input index taken from the subclass but not yet queued, kept across feed calls so that
     * the buffer is not lost when the source has no sample data ready; -1 when none is held.
     */
    @GuardedBy("mLock")
    private int mPendingInputIndex = -1;
    /**
     * An output taken from the decoder but not finished, such as a video frame that is still early
     * or audio the track could not take whole; the next drain retries it before asking for a new
     * one.
     */
    @GuardedBy("mLock")
    private DecoderOutput mPendingOutput;
    /**
     * Bytes of the pending audio output already written to the audio track.
     */
    @GuardedBy("mLock")
    private int mPendingOutputBytesWritten;
    /**
     * Presentation times of the samples in the decoder, not yet rendered or dropped.
     */
    @GuardedBy("mLock")
    private final PriorityQueue<Long> mQueuedPresentationTimesUs = new PriorityQueue<>();
    /**
     * Once set, feed does nothing until flush clears it, so the end-of-stream flag is queued only
     * once.
     */
    @GuardedBy("mLock")
    private boolean mHasQueuedEndOfStream;
    /**
     * Set by configure; null for clear content, in which case every sample is queued as a plain
     * buffer.
     */
    @Nullable
    private DrmCryptoSession mCryptoSession;
    /**
     * The name, MIME type and secure flag are filled in by configure and are used in error
     * messages and getCodecInfo; before configure the strings are empty.
     */
    private String mCodecName = "";
    private String mMimeType = "";
    private boolean mIsSecure;
    /**
     * Read only by configure, so a change made after the decoder is configured has no effect on
     * that decoder.
     */
    private volatile boolean mIsToneMappingRequired;
    /**
     * Set by drain on the output that carries the end-of-stream flag, and cleared by flush.
     */
    private volatile boolean mHasRenderedEndOfStream;
    private volatile int mLastSampleBitrate;
    private volatile int mTotalDroppedFrames;
    private volatile double mLastFpsSample;
    /**
     * The frame count and start time of the current one-second FPS window; a start of -1 means
     * that no frame has been counted yet.
     */
    private int mFramesInFpsWindow;
    private long mFpsWindowStartMs = -1;
    /**
     * Only the first error is kept, until flush clears it.
     */
    @Nullable
    private volatile PlaybackException mPipelineError;

    /**
     * Checks every argument, takes the shared default configuration and creates an audio sink only
     * for an audio pipeline; context and videoSurface are checked but not stored.
     */
    MediaCodecPipelineBase(@Nonnull final MediaSource mediaSource,
                           @Nonnull final MediaSystemSharedContext context,
                           @Nonnull final MediaClock mediaClock,
                           @Nonnull final MediaPipelineContext pipelineContext,
                           @Nonnull final AndroidVideoSurface videoSurface,
                           final boolean isAudio,
                           @Nonnull final VideoConfig videoConfig,
                           @Nullable final Integer tunnelingSessionId) {
        mMediaSource = Preconditions.checkNotNull(mediaSource, "mediaSource");
        Preconditions.checkNotNull(context, "context");
        mMediaClock = Preconditions.checkNotNull(mediaClock, "mediaClock");
        mDebugTracker = Preconditions.checkNotNull(pipelineContext, "pipelineContext").getRendererDebugTracker();
        // The surface itself comes with configure; the surface creator is required all the same.
        Preconditions.checkNotNull(videoSurface, "videoSurface");
        mIsAudio = isAudio;
        mVideoConfig = Preconditions.checkNotNull(videoConfig, "videoConfig");
        mTunnelingSessionId = tunnelingSessionId;
        mConfig = MediaDefaultConfiguration.getInstance();
        mAudioSink = isAudio ? new AudioTrackSink(mConfig, tunnelingSessionId) : null;
        mTag = isAudio ? "audio" : "video";
        mTimer.setTag(mTag);
    }

    /**
     * Called before the decoder is configured, to set up how its buffers are obtained.
     */
    protected abstract void onCodecCreated(@Nonnull MediaCodec codec);

    /**
     * @return the index of a free input buffer, or a negative value when there is none now
     */
    @GuardedBy("mLock")
    protected abstract int obtainInputBufferIndex();

    /**
     * @return the next decoder output, or null when there is none now
     */
    @GuardedBy("mLock")
    @Nullable
    protected abstract DecoderOutput obtainOutput();

    /**
     * Called after the decoder was flushed, to drop the buffers obtained before.
     */
    @GuardedBy("mLock")
    protected abstract void onCodecFlushed();

    /**
     * Called when the decoder is released.
     */
    protected abstract void onCodecReleased();

    /**
     * Allowed only while no decoder exists. The caller's format is changed in place with the
     * tunneling and tone-mapping keys. onCodecCreated runs before codec.configure so that the
     * subclass can set up buffer delivery first, and mCodec is assigned only after both steps
     * succeed.
     */
    @Override
    public void configure(@Nonnull final MediaFormat format,
                          @Nullable final Surface surface,
                          @Nullable final DrmCryptoSession cryptoSession) throws PlaybackException {
        Preconditions.checkNotNull(format, "format");
        synchronized (mLock) {
            Preconditions.checkState(mCodec == null, "The %s pipeline is already configured", mTag);
            mMimeType = format.getString(MediaFormat.KEY_MIME);
            mCryptoSession = cryptoSession;
            final MediaCrypto mediaCrypto = cryptoSession != null ? cryptoSession.getMediaCrypto() : null;
            // The decoder is secure only when there is a crypto session and its MediaCrypto
            // demands a secure decoder for this MIME type.
            mIsSecure = mediaCrypto != null && mediaCrypto.requiresSecureDecoderComponent(mMimeType);
            // Tunneling applies only to video; an audio pipeline uses the session id only in its
            // sink.
            final boolean isTunneled = !mIsAudio && mTunnelingSessionId != null;
            if (isTunneled) {
                format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
                format.setInteger(MediaFormat.KEY_AUDIO_SESSION_ID, mTunnelingSessionId);
            }
            // KEY_COLOR_TRANSFER_REQUEST exists from Android S, so on older releases no SDR
            // request is added.
            if (!mIsAudio && mIsToneMappingRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                format.setInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
            }

            final String codecName = findDecoderName(mMimeType, mIsSecure, isTunneled);
            if (codecName == null) {
                throw new PlaybackException(PlaybackError.RENDERER_INITIALIZE_FAILED,
                        String.format("No %sdecoder for %s", mIsSecure ? "secure " : "", mMimeType));
            }
            mTimer.start();
            final MediaCodec codec;
            try {
                codec = MediaCodec.createByCodecName(codecName);
            } catch (final IOException | IllegalArgumentException e) {
                throw new PlaybackException(PlaybackError.RENDERER_INITIALIZE_FAILED,
                        String.format("Cannot create the decoder %s", codecName), e);
            }
            // On a configure failure the new codec is released and mCodec stays null, so
            // isUnconfigured stays true and configure may be called again.
            try {
                onCodecCreated(codec);
                // An audio decoder always gets a null surface, whatever the caller passes.
                codec.configure(format, mIsAudio ? null : surface, mediaCrypto, 0);
            } catch (final IllegalStateException | IllegalArgumentException | MediaCodec.CryptoException e) {
                codec.release();
                throw new PlaybackException(PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG,
                        String.format("Cannot configure the decoder %s for %s", codecName, format), e);
            }
            mTimer.stop("configure " + codecName, 100);
            mCodec = codec;
            mCodecName = codecName;
            mDebugTracker.recordEvent(String.format("%s decoder %s (%s, secure=%s, tunneled=%s%s)",
                    mTag, codecName, mMimeType, mIsSecure, isTunneled, mIsAudio ? "" : ", " + mVideoConfig.getVideoResolution()));
        }
    }

    /**
     * @return the name of the first decoder of the MIME type with the features needed, or null if there is none.
     *         A secure decoder that the codec list does not name is taken as the ".secure" variant of a decoder.
     */
    @Nullable
    private static String findDecoderName(@Nonnull final String mimeType, final boolean isSecure, final boolean isTunneled) {
        // Tunneling is filtered before the secure check, so a decoder without tunneling never
        // becomes the fallback. For example, if secure playback is asked for and the list holds A
        // without SecurePlayback and then B with it, B is returned; with only A, the result is
        // "A.secure".
        String nonSecureName = null;
        for (final MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                continue;
            }
            for (final String type : codecInfo.getSupportedTypes()) {
                // MIME types are compared without regard to case, so "video/AVC" matches
                // "video/avc".
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }
                final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                if (isTunneled && !capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                    continue;
                }
                if (!isSecure || capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                    return codecInfo.getName();
                }
                if (nonSecureName == null) {
                    nonSecureName = codecInfo.getName();
                }
            }
        }
        return nonSecureName != null ? nonSecureName + ".secure" : null;
    }

    /**
     * The codec is started only once. After stop, which leaves the codec running, start only
     * resumes the audio sink.
     */
    @Override
    public void start() throws PlaybackException {
        synchronized (mLock) {
            Preconditions.checkState(mCodec != null, "The %s pipeline is not configured", mTag);
            if (!mIsCodecStarted) {
                try {
                    mTimer.start();
                    mCodec.start();
                    mTimer.stop("start " + mCodecName, 100);
                } catch (final IllegalStateException e) {
                    throw newPipelineException("start", e);
                }
                mIsCodecStarted = true;
            }
        }
        if (mAudioSink != null) {
            mAudioSink.play();
        }
    }

    @Override
    public void stop() {
        if (mAudioSink != null) {
            mAudioSink.pause();
        }
    }

    /**
     * Only a started codec is flushed, but the pending state is cleared in every case. Buffer
     * indices taken before a MediaCodec flush are no longer valid, so the next feed asks for a
     * fresh input index and the next drain for a fresh output.
     */
    @Override
    public void flush() throws PlaybackException {
        synchronized (mLock) {
            if (mCodec != null && mIsCodecStarted) {
                try {
                    mTimer.start();
                    mCodec.flush();
                    // Called before the restart below, so the subclass drops its old indices
                    // before the decoder can hand out new ones.
                    onCodecFlushed();
                    // A flushed decoder in asynchronous mode gives no buffers until it is started again.
                    if (isAsynchronous()) {
                        mCodec.start();
                    }
                    mTimer.stop("flush " + mCodecName, 50);
                } catch (final IllegalStateException e) {
                    throw newPipelineException("flush", e);
                }
            }
            mPendingInputIndex = -1;
            mPendingOutput = null;
            mPendingOutputBytesWritten = 0;
            mQueuedPresentationTimesUs.clear();
            mHasQueuedEndOfStream = false;
            mHasRenderedEndOfStream = false;
            // A flush also clears a stored error, so checkPipelineError passes until a new error
            // is set.
            mPipelineError = null;
        }
        if (mAudioSink != null) {
            mAudioSink.flush();
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            if (mCodec != null) {
                try {
                    if (mIsCodecStarted) {
                        mCodec.stop();
                    }
                } catch (final IllegalStateException e) {
                    DLog.warnf("Stopping the %s decoder failed: %s", mTag, e);
                }
                mCodec.release();
                mCodec = null;
                mIsCodecStarted = false;
            }
            mPendingOutput = null;
            mQueuedPresentationTimesUs.clear();
        }
        onCodecReleased();
        if (mAudioSink != null) {
            mAudioSink.release();
        }
        mMediaSource.dispose();
    }

    @Override
    public void executePipelineTask(@Nonnull final PipelineTaskType taskType) throws PlaybackException {
        Preconditions.checkNotNull(taskType, "taskType");
        if (taskType == PipelineTaskType.FEED) {
            feed();
        } else {
            drain();
        }
    }

    @Override
    public void checkPipelineError() throws PlaybackException {
        // Reads the volatile field once, so the error that is thrown is the one that was checked.
        final PlaybackException error = mPipelineError;
        if (error != null) {
            throw error;
        }
    }

    /**
     * Keeps an error met on a pipeline thread, for {@link #checkPipelineError} to throw.
     */
    protected void setPipelineError(@Nonnull final PlaybackException error) {
        mDebugTracker.recordEvent(String.format("%s error: %s", mTag, error.getMessage()));
        // Every error is recorded in the debug tracker, but a later error does not replace the
        // first one.
        if (mPipelineError == null) {
            mPipelineError = error;
        }
    }

    @Override
    public boolean isAudioPipeline() {
        return mIsAudio;
    }

    @Override
    public boolean isUnconfigured() {
        synchronized (mLock) {
            return mCodec == null;
        }
    }

    @Override
    public boolean hasRenderedEndOfStream() {
        return mHasRenderedEndOfStream;
    }

    @Nullable
    @Override
    public TimeSource getTimeSource() {
        return mAudioSink;
    }

    /**
     * Looks first at the pending output buffer (a format change has no time, so it is skipped),
     * then at the smallest queued time, then at the next sample of the source. For example, with
     * nothing pending and the queue at {80000, 120000}, it returns 80000.
     */
    @Override
    public long getNextBufferedPresentationTimeUs() {
        synchronized (mLock) {
            if (mPendingOutput != null && mPendingOutput.mNewFormat == null) {
                return mPendingOutput.mInfo.presentationTimeUs;
            }
            if (!mQueuedPresentationTimesUs.isEmpty()) {
                return mQueuedPresentationTimesUs.peek();
            }
            return mMediaSource.hasNext() ? mMediaSource.getSampleTimeUs() : Long.MAX_VALUE;
        }
    }

    @Override
    public void recreateRenderer() throws PlaybackException {
        // Video pipelines fail this check. The track is recreated under mLock, so drain cannot be
        // writing to it at the same time.
        Preconditions.checkState(mAudioSink != null, "Only an audio pipeline has a renderer to recreate");
        synchronized (mLock) {
            mAudioSink.recreate();
        }
        mDebugTracker.recordEvent("audio track recreated");
    }

    @Override
    public void setHdrStatus(final boolean isToneMappingRequired) {
        // The request is a decoder configuration, so it takes effect when the decoder is configured.
        mIsToneMappingRequired = isToneMappingRequired;
        mDebugTracker.recordEvent(String.format("%s tone mapping required=%s", mTag, isToneMappingRequired));
    }

    @Override
    public void setPlaybackSpeed(final float speedMultiplier) {
        // Video follows the media clock, which follows the audio, so only the audio output changes speed.
        if (mAudioSink != null) {
            mAudioSink.setSpeed(speedMultiplier);
        }
    }

    @Override
    public void setVolume(final float volume) {
        // A video pipeline ignores volume.
        if (mAudioSink != null) {
            mAudioSink.setVolume(volume);
        }
    }

    @Override
    public int getLastDecodedSampleBitrate() {
        return mLastSampleBitrate;
    }

    @Override
    public double getLastFpsSample() {
        return mLastFpsSample;
    }

    @Override
    public int getTotalDroppedFrames() {
        return mTotalDroppedFrames;
    }

    @Nonnull
    @Override
    public JSONObject getCodecInfo() throws JSONException {
        final JSONObject codecInfo = new JSONObject();
        codecInfo.put("name", mCodecName);
        codecInfo.put("mimeType", mMimeType);
        codecInfo.put("secure", mIsSecure);
        // Reports true whenever a session id was given, including for an audio pipeline, whose
        // decoder is never configured tunneled.
        codecInfo.put("tunneled", mTunnelingSessionId != null);
        codecInfo.put("asynchronous", isAsynchronous());
        return codecInfo;
    }

    /**
     * Moves the next sample of the media source into the decoder, or marks the end of the stream.
     *
     * @return whether a sample or the end of the stream was queued
     */
    protected boolean feed() throws PlaybackException {
        synchronized (mLock) {
            // Nothing is done before the codec has started, or after the end of the stream has
            // been queued.
            if (mCodec == null || !mIsCodecStarted || mHasQueuedEndOfStream) {
                return false;
            }
            final boolean hasSample = mMediaSource.hasNext();
            // If the source has no sample yet and has not reached its end, no input index is
            // taken, so no decoder buffer is held idle.
            if (!hasSample && !mMediaSource.hasReadEndOfStream()) {
                return false;
            }
            if (mPendingInputIndex < 0) {
                mPendingInputIndex = obtainInputBufferIndex();
                if (mPendingInputIndex < 0) {
                    return false;
                }
            }
            final int index = mPendingInputIndex;
            try {
                // The end of the stream is queued as an empty buffer with time 0 and the
                // end-of-stream flag.
                if (!hasSample) {
                    mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mPendingInputIndex = -1;
                    mHasQueuedEndOfStream = true;
                    return true;
                }
                final ByteBuffer inputBuffer = mCodec.getInputBuffer(index);
                final SampleMetadata sample = mMediaSource.readSampleData(inputBuffer);
                // With no sample data, the index stays in mPendingInputIndex and the source is not
                // advanced, so the next feed reuses the same buffer.
                if (sample == null) {
                    return false;
                }
                final long presentationTimeUs = sample.getPresentationTimeUs();
                // The crypto session returns crypto info for an encrypted sample; with null the
                // sample is queued as clear data, even when a session exists.
                final MediaCodec.CryptoInfo cryptoInfo = mCryptoSession != null
                        ? mCryptoSession.decryptSample(inputBuffer, sample) : null;
                if (cryptoInfo != null) {
                    mCodec.queueSecureInputBuffer(index, 0, cryptoInfo, presentationTimeUs, sample.getFlags());
                } else {
                    mCodec.queueInputBuffer(index, 0, sample.getSize(), presentationTimeUs, sample.getFlags());
                }
                mPendingInputIndex = -1;
                // The source advances only after the queue call succeeds, so a failed queue leaves
                // the sample at the head of the source.
                mMediaSource.advance();
                // Codec-config samples produce no frame, so they are kept out of the buffered
                // times and do not set the bitrate.
                if ((sample.getFlags() & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    mQueuedPresentationTimesUs.add(presentationTimeUs);
                    mLastSampleBitrate = sample.getSampleBitrate();
                }
                return true;
            } catch (final MediaCodec.CryptoException e) {
                throw newDecryptionException(e);
            } catch (final DrmLicensingException e) {
                throw new PlaybackException(PlaybackError.RENDERER_DECRYPTION_FAILURE,
                        String.format("Decrypting a %s sample failed", mTag), e);
            } catch (final IllegalStateException e) {
                throw newPipelineException("feed", e);
            }
        }
    }

    /**
     * Takes the next output of the decoder and renders it when it is due.
     *
     * @return whether an output was rendered, dropped or handled
     */
    protected boolean drain() throws PlaybackException {
        synchronized (mLock) {
            if (mCodec == null || !mIsCodecStarted) {
                return false;
            }
            // A new output is asked for only when none is pending, and its written-byte count
            // starts at zero.
            if (mPendingOutput == null) {
                mPendingOutput = obtainOutput();
                mPendingOutputBytesWritten = 0;
                if (mPendingOutput == null) {
                    return false;
                }
            }
            final DecoderOutput output = mPendingOutput;
            try {
                // A format change reconfigures the audio sink and is only logged for video; it
                // holds no buffer, so it is done with at once.
                if (output.mNewFormat != null) {
                    mDebugTracker.recordEvent(String.format("%s output format %s", mTag, output.mNewFormat));
                    if (mAudioSink != null) {
                        mAudioSink.configure(output.mNewFormat);
                    }
                    mPendingOutput = null;
                    return true;
                }
                final MediaCodec.BufferInfo info = output.mInfo;
                final boolean isEndOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                final boolean isRendered = mIsAudio ? renderAudio(output) : renderVideo(output);
                // A render that did not finish leaves the output pending for the next drain, and
                // the queued times stay as they are.
                if (!isRendered) {
                    return false;
                }
                mPendingOutput = null;
                // Pops every queued time at or below the rendered one. For example, with the queue
                // at {0, 33366, 66733} and an output at 33366, it pops 0 and 33366 and leaves
                // 66733.
                while (!mQueuedPresentationTimesUs.isEmpty() && mQueuedPresentationTimesUs.peek() <= info.presentationTimeUs) {
                    mQueuedPresentationTimesUs.poll();
                }
                if (isEndOfStream) {
                    // Once the end of the stream is rendered the queue is emptied, so
                    // getNextBufferedPresentationTimeUs falls back to the media source.
                    mHasRenderedEndOfStream = true;
                    mQueuedPresentationTimesUs.clear();
                }
                return true;
            } catch (final IllegalStateException e) {
                throw newPipelineException("drain", e);
            }
        }
    }

    /**
     * Writes the output to the audio track; an output the track has no room for stays pending.
     *
     * @return whether the whole output was written and given back to the decoder
     */
    @GuardedBy("mLock")
    private boolean renderAudio(@Nonnull final DecoderOutput output) throws PlaybackException {
        final MediaCodec.BufferInfo info = output.mInfo;
        // Empty and codec-config buffers skip the track and are simply given back.
        if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            if (!mAudioSink.isConfigured()) {
                // If no format-change output configured the sink first, the codec's current output
                // format is used.
                mAudioSink.configure(mCodec.getOutputFormat());
            }
            final ByteBuffer data = mCodec.getOutputBuffer(output.mIndex);
            // The window runs from the first unwritten byte to the end of the data. For example,
            // with offset 0, size 4096 and 1024 bytes written earlier, it is position 1024 and
            // limit 4096, and write's return value is added to the count.
            data.limit(info.offset + info.size);
            data.position(info.offset + mPendingOutputBytesWritten);
            mPendingOutputBytesWritten += mAudioSink.write(data, info.presentationTimeUs);
            // A partial write keeps the buffer, so the next drain resumes at the byte count
            // instead of writing the data again.
            if (mPendingOutputBytesWritten < info.size) {
                return false;
            }
        }
        mCodec.releaseOutputBuffer(output.mIndex, false);
        return true;
    }

    /**
     * Renders the frame when the media clock reaches it, drops it when it is later than the A/V sync
     * threshold, and keeps it pending while it is early.
     *
     * @return whether the frame was rendered or dropped
     */
    @GuardedBy("mLock")
    private boolean renderVideo(@Nonnull final DecoderOutput output) {
        final MediaCodec.BufferInfo info = output.mInfo;
        // Empty and codec-config outputs are given back unshown and count as neither rendered nor
        // dropped.
        if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            mCodec.releaseOutputBuffer(output.mIndex, false);
            return true;
        }
        // Until the media clock starts, frames stay pending, so none are dropped as late.
        if (!mMediaClock.isStarted()) {
            return false;
        }
        // A positive value means early and a negative one late. For example, a frame at 1,000,000
        // µs with the clock at 1,050,000 gives -50,000: it is dropped if 50,000 exceeds the sync
        // threshold, or else released at once, because negative values are clamped to 0. A frame
        // early by more than the render threshold stays pending.
        final long earlyUs = info.presentationTimeUs - mMediaClock.getCurrentMediaTimeUs();
        if (-earlyUs > mConfig.getAVSyncThreshold().getTotalMicroseconds()) {
            mCodec.releaseOutputBuffer(output.mIndex, false);
            mTotalDroppedFrames++;
            return true;
        }
        if (earlyUs > mConfig.getAvSyncRenderThresholdV21Us()) {
            return false;
        }
        // The frame is shown at its due time, on the system clock that the display uses.
        mCodec.releaseOutputBuffer(output.mIndex, System.nanoTime() + TimeUnit.MICROSECONDS.toNanos(Math.max(earlyUs, 0)));
        countRenderedFrame();
        return true;
    }

    /**
     * Called only from renderVideo under mLock. For example, with a window start of 10,000 ms and
     * 30 frames counted at 11,200 ms, windowMs is 1200, so the sample is 30 × 1000 / 1200 = 25.0
     * fps, and a new window starts at 11,200 with a count of 0.
     */
    private void countRenderedFrame() {
        final long nowMs = SystemClock.elapsedRealtime();
        if (mFpsWindowStartMs < 0) {
            mFpsWindowStartMs = nowMs;
        }
        mFramesInFpsWindow++;
        final long windowMs = nowMs - mFpsWindowStartMs;
        if (windowMs >= TimeUnit.SECONDS.toMillis(1)) {
            mLastFpsSample = mFramesInFpsWindow * (double) TimeUnit.SECONDS.toMillis(1) / windowMs;
            mFramesInFpsWindow = 0;
            mFpsWindowStartMs = nowMs;
        }
    }

    @Nonnull
    protected PlaybackException newPipelineException(@Nonnull final String step, @Nonnull final Exception cause) {
        final PlaybackException exception = new PlaybackException(PlaybackError.UNEXPECTED_RENDERER_STATE,
                String.format("The %s decoder %s failed to %s", mTag, mCodecName, step), cause);
        mDebugTracker.recordEvent(String.format("%s %s failed: %s", mTag, step, cause));
        return exception;
    }

    @Nonnull
    protected PlaybackException newDecryptionException(@Nonnull final MediaCodec.CryptoException e) {
        final PlaybackError error;
        // The four listed crypto error codes map to specific decryption errors, and any other code
        // gives the general decryption failure.
        switch (e.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                error = PlaybackError.RENDERER_DECRYPTION_FAILURE_MISSING_KEY;
                break;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                error = PlaybackError.RENDERER_DECRYPTION_FAILURE_EXPIRED_KEY;
                break;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                error = PlaybackError.RENDERER_DECRYPTION_FAILURE_INSUFFICIENT_OUTPUT_PROTECTION;
                break;
            case MediaCodec.CryptoException.ERROR_UNSUPPORTED_OPERATION:
                error = PlaybackError.RENDERER_DECRYPTION_FAILURE_UNSUPPORTED_OPERATION;
                break;
            default:
                error = PlaybackError.RENDERER_DECRYPTION_FAILURE;
        }
        mDebugTracker.recordEvent(String.format("%s decryption failed: %s", mTag, e.getErrorCode()));
        return new PlaybackException(error, String.format("Decrypting a %s sample failed (%d)", mTag, e.getErrorCode()), e);
    }
}
