package com.amazon.avod.playback.player;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds logic for receiving samples from the sampler and feeding them directly to the renderer.
 * For more on samplers, read docs for {@link PlaybackSessionProtocol}.
 * For more on renderers, read docs for {@link VideoRenderer}.
 *
 */
public class RendererSampleReceiver {
    private final VideoRenderer mRenderer;
    private final PlaybackConfig mConfig;

    /**
     * One holder is reused for every read, so only one sample is in flight at a time; it is
     * released after each successful submit.
     */
    private final SampleHolder mSampleHolder = new SampleHolder();

    private ContentSessionState mSessionState;
    private PlaybackSessionProtocol mSessionProtocol;
    private boolean mUsingDualRequestHeuristics;

    // Audio track recreation time when the renderer discover AudioTrackIsDeadError, this is highest played time stamp by audio track before
    // renderer lost connection to AudioTrack instance.
    private TimeSpan mAudioTrackRecreationTime = TimeSpan.ZERO;

    public RendererSampleReceiver(@Nonnull final VideoRenderer renderer, @Nonnull final PlaybackConfig config) {
        mRenderer = Preconditions.checkNotNull(renderer, "renderer");
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    /**
     * Inform the renderer of the sampler and content session it should reference when doing
     * dual requests.
     */
    public void initialize(
            final PlaybackSessionProtocol sessionProtocol,
            final ContentSessionState sessionState,
            final boolean usingDualRequestHeuristics) {
        // Must run before submitSample reaches the dual-request check or readNextSample, since
        // both use the session state and protocol set here.
        mSessionProtocol = sessionProtocol;
        mSessionState = sessionState;
        mUsingDualRequestHeuristics = usingDualRequestHeuristics;
    }

    /**
     * Attempts to submit a sample reading from the sampler then feeding it to the renderer.
     *
     * @param state The state that is currently active and calling this method.
     * @param videoStreamSeekOver if not null, is the exception that initiated seek of video sampler.
     * @param audioStreamSeekOver if not null, is the exception that initiated seek of audio sampler.
     * @return ForwardSampleReturnCode
     * @throws MediaException
     */
    public ForwardSampleReturnCode submitSample(@Nonnull final PlaybackState state,
                                                @Nullable final StreamSeekOverException videoStreamSeekOver,
                                                @Nullable final StreamSeekOverException audioStreamSeekOver)
                                                throws MediaException {
        Preconditions.checkNotNull(state, "state");

        // A pending seek-over forces the stream that was sought; video wins when both are given.
        final SampleType requiredSampleType;
        if (videoStreamSeekOver != null) {
            requiredSampleType = SampleType.VIDEO_SAMPLE;
        } else if (audioStreamSeekOver != null) {
            requiredSampleType = SampleType.AUDIO_SAMPLE;
        } else {
            requiredSampleType = mRenderer.getRequiredNextSampleType();
        }

        // A null type means the renderer needs nothing; fullness is then false and
        // hasSpaceForMoreSamples is never called.
        final boolean rendererBufferFull = (requiredSampleType != null)
                && !mRenderer.hasSpaceForMoreSamples(requiredSampleType);

        // Check error status for renderers
        try {
            // Runs before any early return, so renderer errors surface even when the buffer is
            // full or no sample is needed.
            mRenderer.checkRendererError(rendererBufferFull);
        } catch (final MediaException e) {
            // Only a PlaybackException with this code is recovered here; the instanceof check is
            // what makes the cast below valid.
            if (e.getErrorCode() == PlaybackException.PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD
                    && (e instanceof PlaybackException)) {
                DLog.logf(PlaybackException.PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD.name() + " is detected.");
                recreateAudioTrack();
                final PlaybackException playbackException = (PlaybackException) e;
                // The track is paused and recreated first; if that throws, the recorded time keeps
                // its previous value. Media time is in microseconds.
                mAudioTrackRecreationTime = TimeSpan.fromMicroseconds(playbackException.getMediaTimeUs());
                return ForwardSampleReturnCode.AUDIO_TRACK_IS_DEAD_ERROR;
            } else {
                // throw  all other renderer errors within playbackEngine.
                throw e;
            }
        }

        if (requiredSampleType == null) {
            return ForwardSampleReturnCode.NO_SAMPLES_NEEDED;
        } else if (rendererBufferFull) {
            return ForwardSampleReturnCode.RENDERER_BUFFER_FULL;
        } else if (mUsingDualRequestHeuristics
                && state != PlaybackState.Seeking && state != PlaybackState.Buffering) {
            // but only outside of Seeking and Buffering states
            final long positionInNanos = mSessionState.getPlayPositionInNanos();
            final long lastRenderedToNativeInNanos = mRenderer
                    .getLastTimeStampPassedToRendererInNanos(requiredSampleType);

            // Example: threshold 10 s, play position 100 s, last timestamp passed 111 s; being 11
            // s ahead exceeds 10 s, so nothing is read. Being exactly 10 s ahead still reads.
            final boolean rendererUnderAnchor = mConfig.getLiveNativeBufferThreshold().getTotalNanoSeconds()
                    < lastRenderedToNativeInNanos - positionInNanos;

            // We don't request if renderer is more than threshold amount of buffer ahead
            if (rendererUnderAnchor) {
                return ForwardSampleReturnCode.NO_SAMPLES_NEEDED;
            }
        }

        return readNextSample(requiredSampleType);
    }

    /**
     * Try to read next sample directly into renderer.
     *
     * @return ForwardSampleReturnCode
     */
    private ForwardSampleReturnCode readNextSample(final SampleType sampleType) throws MediaException {
        final SampleReadResult sampleReadResult;
        try {
            // Kept ahead of the broader MediaException catch so a seek-over reaches the caller
            // instead of becoming CONTENT_BUFFERING.
            sampleReadResult = mSessionProtocol.getNextSample(sampleType, mSampleHolder);
        } catch (final StreamSeekOverException streamSeekOverException) {
            // StreamSeekOverException need to go up to the caller so that partial player restart can be initiated
            throw streamSeekOverException;
        } catch (final MediaException e) {
            DLog.exceptionf(e, "content exception: ");

            if (e instanceof ContentException) {
                final ContentException contentException = (ContentException) e;

                // Only the boundary error always rethrows; corrupt-fragment codes become fatal
                // only for live streams with the config flag, and every other code is reported as
                // buffering.
                switch (contentException.getErrorCode()) {
                    case VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE:
                        final String msg = "Re-throwing PeriodView crash: ";
                        DLog.exceptionf(e, msg);
                        throw e;
                    // The fragment is corrupt, convert a non-fatal content exception to a fatal playback exception.
                    case UNKNOWN_ERROR:
                    case SAMPLE_TOO_LARGE:
                        if (mConfig.shouldRestartOnCorruptFragment()
                                && mSessionState.getVideoSpecification().isLiveStream()) {
                            DLog.exceptionf(e, "Convert content exception to playback exception: ");
                            throw new PlaybackException(PlaybackException.PlaybackError.CORRUPT_FRAGMENT_ERROR,
                                    e.getMessage());
                        }
                        //don't throw for other  content exceptions
                        break;
                    default:
                        break;
                }
            }
            // if no data available we encountered an error, its treated as buffering like IO
            return ForwardSampleReturnCode.CONTENT_BUFFERING;
        }

        ForwardSampleReturnCode returnCode;
        // NO_MORE_DATA is end of stream; WAITING_FOR_IO is reported the same as a content error.
        if (sampleReadResult == SampleReadResult.NO_MORE_DATA) {
            returnCode = ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE;
        } else if (sampleReadResult == SampleReadResult.WAITING_FOR_IO) {
            returnCode = ForwardSampleReturnCode.CONTENT_BUFFERING;
        } else {
            try {
                mRenderer.submitSample(mSampleHolder);
            } catch (final PlaybackException e) {
                final PlaybackException.PlaybackError playbackError;

                // Codes that are not PlaybackError become INTERNAL_FATAL_ERROR; the cause and
                // media time are kept and the fragment URL is appended.
                final PlaybackException.PlaybackError castedError =
                        CastUtils.castTo(e.getErrorCode(), PlaybackException.PlaybackError.class);
                if (castedError != null) {
                    playbackError = castedError;
                } else {
                    // Use FATAL error so fatal error event will be reported
                    playbackError = PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR;
                }

                throw new PlaybackException(playbackError,
                        String.format("%s: FragmentUrl: %s", e.getMessage(), mSampleHolder.getFragmentUrl()),
                        e,
                        e.getMediaTimeUs());
            }
            // The fragment is released only after its last sample has reached the renderer.
            if (mSampleHolder.getIsLastinFragment()) {
                mSessionProtocol.releaseFragment(mSampleHolder.getType(), mSampleHolder);
            }
            mSampleHolder.releaseSample();
            returnCode = ForwardSampleReturnCode.SUCCESS;
        }

        return returnCode;
    }

    private void recreateAudioTrack() throws PlaybackException {
        mRenderer.pause();
        mRenderer.recreateAudioTrack();
    }

    /**
     * Getter for audio track recreation time. Please note that this value changes only if there is AudioTrackIsDeadError.
     */
    @Nonnull
    public TimeSpan getAudioTrackRecreationTime() {
        // Stays ZERO until an audio-track-dead error has been handled.
        return mAudioTrackRecreationTime;
    }

    /**
     * The possible outcomes when attempting to submit a sample.
     */
    public enum ForwardSampleReturnCode {
        SUCCESS,
        CONTENT_BUFFERING,
        NO_SAMPLES_AVAILABLE, // EOS
        NO_SAMPLES_NEEDED,
        RENDERER_BUFFER_FULL, // caller should wait
        STREAM_SEEK_OVER_EXCEPTION,
        AUDIO_TRACK_IS_DEAD_ERROR
    }
}
