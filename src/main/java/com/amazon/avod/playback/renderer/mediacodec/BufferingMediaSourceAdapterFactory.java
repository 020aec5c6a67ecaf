/*
 * Chooses and builds the MediaSource that feeds one decoder track. If both zero-copy flags in
 * MediaDefaultConfiguration are on, it builds a byte-buffer-reference adapter. Otherwise it builds
 * a buffering adapter whose total buffer size and largest-sample size depend on the track's MIME
 * type. The single shared instance keeps the configuration object, and newMediaSource reads its
 * flags on every call, so the choice can differ between tracks.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaFormat;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.source.BufferingMediaSourceAdapter;
import com.amazon.avod.media.playback.source.ByteBuffersMediaSourceAdapter;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A singleton factory to create {@link MediaSource}.
 */
class BufferingMediaSourceAdapterFactory {
    /**
     * Created eagerly when the class loads, so getInstance never builds a second instance and
     * needs no locking.
     */
    private static final BufferingMediaSourceAdapterFactory INSTANCE = new BufferingMediaSourceAdapterFactory();

    /**
     * The 8 MB buffer and 2 MB sample limit are used for AVC video and for the AAC, AC3, EAC3 and
     * raw audio types listed in newMediaSource.
     */
    private static final int DEFAULT_BUFFER_SIZE_BYTES = (int)DataUnit.MEGABYTES.toBytes((float)8);
    private static final int DEFAULT_MAX_SAMPLE_SIZE_BYTES = (int)DataUnit.MEGABYTES.toBytes((float)2);
    /**
     * The 20 MB buffer and 5 MB sample limit are used for HEVC and Dolby Vision tracks. These are
     * 2.5 times the default sizes.
     */
    private static final int HEVC_BUFFER_SIZE_BYTES = (int)DataUnit.MEGABYTES.toBytes((float)20);
    private static final int HEVC_MAX_SAMPLE_SIZE_BYTES = (int)DataUnit.MEGABYTES.toBytes((float)5);

    private final MediaDefaultConfiguration mMediaDefaultConfiguration;

    private BufferingMediaSourceAdapterFactory() {
        mMediaDefaultConfiguration = MediaDefaultConfiguration.getInstance();
    }

    @Nonnull
    public static BufferingMediaSourceAdapterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Return a new instance of {@link MediaSource} to read one track.
     *
     * @param mediaFormat an instance of {@link MediaFormat}
     * @param secureDecoder {@code true} if a secure output path must be used, otherwise {@code false}
     * @param trackAdapter an instance of {@link TrackAdapter}
     * @return an instance of {@link MediaSource}
     */
    @Nonnull
    MediaSource newMediaSource(@Nonnull final MediaFormat mediaFormat, final boolean secureDecoder, @Nonnull final TrackAdapter trackAdapter) {

        MediaSource mediaSource;
        final String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        Preconditions.checkNotNull(mediaFormat, "mediaFormat");
        Preconditions.checkNotNull(trackAdapter, "trackAdapter");

        // Both flags must be true; if either one is off, the buffering adapter below is used. The
        // MIME type is not checked on this path, so any type is accepted.
        if (mMediaDefaultConfiguration.isMediaCodecZeroMemCopyMediaSourceEnabled()
                && mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed()) {

            DLog.logf("Using Byte Buffer reference based media source");
            mediaSource = new ByteBuffersMediaSourceAdapter(secureDecoder, trackAdapter);

        } else {

            final int bufferSizeBytes;
            final int maxSampleSizeBytes;

            // Only the seven listed MIME types get sizes. Any other type, for example VP9, reaches
            // the default case and throws UnsupportedOperationException before anything is
            // allocated.
            switch (mimeType) {
                case MediaFormat.MIMETYPE_VIDEO_AVC:
                case MediaFormat.MIMETYPE_AUDIO_AAC:
                case MediaFormat.MIMETYPE_AUDIO_AC3:
                case MediaFormat.MIMETYPE_AUDIO_EAC3:
                case MediaFormat.MIMETYPE_AUDIO_RAW:
                    bufferSizeBytes = DEFAULT_BUFFER_SIZE_BYTES;
                    maxSampleSizeBytes = DEFAULT_MAX_SAMPLE_SIZE_BYTES;
                    break;
                case MediaFormat.MIMETYPE_VIDEO_HEVC:
                case MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION:
                    bufferSizeBytes = HEVC_BUFFER_SIZE_BYTES;
                    maxSampleSizeBytes = HEVC_MAX_SAMPLE_SIZE_BYTES;
                    break;
                default:
                    throw new UnsupportedOperationException("newMediaSource mime type unexpected: " + mimeType);
            }

            DLog.logf("Allocating buffer for decoder %s with size %s bytes, max sample size %s bytes", mimeType, bufferSizeBytes, maxSampleSizeBytes);

            // The adapter gets the sizes chosen by the switch. For an HEVC track that means 20 MB
            // of buffer and 5 MB per sample, along with the secure-path flag and the track
            // adapter.
            mediaSource = new BufferingMediaSourceAdapter(bufferSizeBytes, maxSampleSizeBytes, secureDecoder , trackAdapter);
        }

        return mediaSource;
    }
}
