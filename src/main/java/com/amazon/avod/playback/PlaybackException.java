package com.amazon.avod.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * Playback failure tagged with a PlaybackError and a media time in microseconds. Constructors that
 * take no time record 0.
 */
public class PlaybackException extends MediaException {
    /**
     * Keep this fixed so instances serialized under this value still deserialize.
     */
    private static final long serialVersionUID = -5088581197616114693L;
    
    /**
     * Each value maps to an external MediaErrorCode. Several values share one external code
     * (DECRYPTION_FAILURE, SAMPLE_ERROR), so only name() tells them apart.
     */
    public static enum PlaybackError implements MediaInternalErrorCode {
        /** Content is buffering but there's no data connection */
        CONTENT_BUFFERING_NO_DATA_CONNECTION(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE),
        /** Streaming playback is restricted to buffered content only */
        PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT),
        /** Download playback is restricted to received content only */
        DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT),
        /** Fatal Error occured in code protected against such errors */
        INTERNAL_FATAL_ERROR,
        /** Thrown when PlaybackController has unhandled Shutdown Action.*/
        UNHANDLED_SHUTDOWN_ACTION,
        /** MediaPlayer experienced an error. */
        NATIVE_PLAYBACK_ERROR(StandardErrorCode.NATIVE_PLAYBACK_ERROR),
        /** Renderer failed to Initialize and fired an error. */
        RENDERER_INITIALIZE_FAILED,
        /** Renderer failed to Initialize as a result of a problem getting codec config */
        RENDERER_INITIALIZE_FAILED_CODEC_CONFIG,
        /** Renderer entered an unexpected state. */
        UNEXPECTED_RENDERER_STATE,
        /** Renderer timed out during intialization. */
        RENDERER_INITIALIZE_TIMEOUT,
        /** Renderer instantiated with a null surface. */
        RENDERER_INITIALIZE_NULL_SURFACE,
        /** Failure to decrypt a fragment */
        RENDERER_DECRYPTION_FAILURE(StandardErrorCode.DECRYPTION_FAILURE),
        /** Failure to decrypt a fragment due to missing key */
        RENDERER_DECRYPTION_FAILURE_MISSING_KEY(StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY),
        /** Failure to decrypt a fragment due to expired license */
        RENDERER_DECRYPTION_FAILURE_EXPIRED_KEY(StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY),
        /** Failure to decrypt a fragment due to insufficient output protection for license */
        RENDERER_DECRYPTION_FAILURE_INSUFFICIENT_OUTPUT_PROTECTION(StandardErrorCode.DECRYPTION_FAILURE),
        /** Failure to decrypt a fragment due to unsupported operation */
        RENDERER_DECRYPTION_FAILURE_UNSUPPORTED_OPERATION(StandardErrorCode.DECRYPTION_FAILURE),
        /** Renderer has received a new surface from the MediaPlayer but the Renderer has no target surface set to boot strap it. */
        RENDERER_CONFIGURE_WITH_INVALID_SURFACE,
        /** AudioTrack went dead while in use. */
        RENDERER_AUDIOTRACK_IS_DEAD,
        /** AudioTrack went dead while in use and a player restart is required. */
        RENDERER_AUDIOTRACK_DIED_RESTART_PLAYER,
        /** Flavor of the renderer MediaCodec has stalled. */
        RENDERER_DECODER_STALLED,
        /** We have downloaded a corrupted/non-playable fragment */
        CORRUPT_FRAGMENT_ERROR(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as the destination buffer size was too small to accommodate the converted sample.*/
        SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as the source buffer size was too small to convert.*/
        SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_TOO_SMALL(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as the source sample buffer size was 0.*/
        SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_ZERO(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as found NAL unit with size of 0 */
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_EMPTY(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as the NAL unit size was greater than src sample buffer size */
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_SAMPLE_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as the NAL unit size was greater than dst buffer size */
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_DST_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as the size after copy was greater than dst buffer size */
        SAMPLE_ADAPTION_FAILURE_SIZE_AFTER_COPY_GREATER_THAN_DST_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed as the bytes copied differs from src buffer size */
        SAMPLE_ADAPTION_FAILURE_BYTES_COPIED_NOT_EQUAL_TO_SRC_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /** Sample adaption failed (general) **/
        SAMPLE_ADAPTION_FAILURE(StandardErrorCode.SAMPLE_ERROR);

        private final MediaErrorCode mErrorCode;

        /**
         * Values declared without an external code report PLAYBACK_RENDERER_ERROR. This includes
         * INTERNAL_FATAL_ERROR and UNHANDLED_SHUTDOWN_ACTION.
         */
        private PlaybackError() {
            this(StandardErrorCode.PLAYBACK_RENDERER_ERROR);
        }

        private PlaybackError(final MediaErrorCode errorCode) {
            mErrorCode = errorCode;
        }

        @Override
        public MediaErrorCode getExternalCode() {
            return mErrorCode;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            // For example "PlaybackError:RENDERER_DECODER_STALLED". Renaming a constant changes
            // the reported string.
            return String.format("PlaybackError:%s", name());
        }
    }

    /**
     * 0 when no time was given, which is indistinguishable from a real media time of zero.
     */
    private final long mMediaTimeUs;

    public PlaybackException(final PlaybackError errorCode, final String message) {
        this(errorCode, message, null, 0);
    }

    public PlaybackException(final PlaybackError errorCode, final String message, final long mediaTimeUs) {
        this(errorCode, message, null, mediaTimeUs);
    }

    public PlaybackException(final PlaybackError errorCode, final String message, final Throwable throwable) {
        this(errorCode, message, throwable, 0);
    }

    public PlaybackException(final PlaybackError errorCode, final String message, final Throwable throwable, final long mediaTimeUs) {
        super(errorCode, message, throwable);
        mMediaTimeUs = mediaTimeUs;
    }

    public PlaybackException(final PlaybackError errorCode, final Throwable throwable) {
        // Leaves the message null and relies on the cause alone.
        this(errorCode, null, throwable, 0);
    }

    /**
     * These two constructors always classify the failure as INTERNAL_FATAL_ERROR.
     */
    public PlaybackException(final String message) {
        this(PlaybackError.INTERNAL_FATAL_ERROR, message);
    }

    public PlaybackException(final Throwable throwable) {
        this(PlaybackError.INTERNAL_FATAL_ERROR, throwable);
    }

    public long getMediaTimeUs() {
        return mMediaTimeUs;
    }

}
