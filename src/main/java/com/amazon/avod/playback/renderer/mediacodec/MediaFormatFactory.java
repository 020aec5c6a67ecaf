package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaFormat;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Builds the {@link MediaFormat}s that configure the MediaCodec decoders from the track configs of a
 * stream: MIME type from the FourCC, dimensions, sample rate and channels, and the codec private data.
 */
public class MediaFormatFactory {
    private static final MediaFormatFactory INSTANCE = new MediaFormatFactory();

    @Nonnull
    public static MediaFormatFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return a video format at the config's maximum resolution; for AVC the SPS and PPS of the codec
     * data go in as "csd-0" and "csd-1".
     * @throws PlaybackException when the FourCC is not a video codec MediaCodec plays here.
     */
    @Nonnull
    public MediaFormat newVideoFormat(@Nonnull final VideoConfig videoConfig) throws PlaybackException {
        Preconditions.checkNotNull(videoConfig, "videoConfig");
        final String mimeType = getVideoMimeType(videoConfig.getFourCC());
        final VideoResolution resolution = videoConfig.getMaxVideoResolution();
        final MediaFormat format = MediaFormat.createVideoFormat(mimeType, resolution.getWidth(), resolution.getHeight());
        if (videoConfig.getMaxFrameRate() > 0) {
            format.setFloat(MediaFormat.KEY_FRAME_RATE, videoConfig.getMaxFrameRate());
        }
        final SampleCodecData codecData = videoConfig.getSampleCodecData();
        if (codecData != null) {
            if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType) && codecData.getSpsBytes().length > 0) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(codecData.getSpsBytes()));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(codecData.getPpsBytes()));
            } else if (codecData.getRawBytes().length > 0) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(codecData.getRawBytes()));
            }
        }
        return format;
    }

    /**
     * @return an audio format with the config's sample rate, channels and bitrate.
     * @throws PlaybackException when the FourCC is not an audio codec MediaCodec plays here.
     */
    @Nonnull
    public MediaFormat newAudioFormat(@Nonnull final AudioConfig audioConfig) throws PlaybackException {
        Preconditions.checkNotNull(audioConfig, "audioConfig");
        final MediaFormat format = MediaFormat.createAudioFormat(getAudioMimeType(audioConfig.getFourCC()),
                audioConfig.getSampleRate(), audioConfig.getChannels());
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioConfig.getBitRate());
        return format;
    }

    @Nonnull
    private static String getVideoMimeType(@Nonnull final String fourCC) throws PlaybackException {
        switch (fourCC.toUpperCase(Locale.US)) {
            case "AVC1":
            case "H264":
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "HVC1":
            case "HEV1":
            case "H265":
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            default:
                throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                        "Unknown video fourCC: " + fourCC);
        }
    }

    @Nonnull
    private static String getAudioMimeType(@Nonnull final String fourCC) throws PlaybackException {
        final AudioStreamType streamType = AudioStreamType.Companion.fromFourCC(fourCC);
        if (streamType == null) {
            throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                    "Unknown audio fourCC: " + fourCC);
        }
        switch (streamType) {
            case DDP:
            case ATMOS:
                return MediaFormat.MIMETYPE_AUDIO_EAC3;
            default:
                return MediaFormat.MIMETYPE_AUDIO_AAC;
        }
    }
}
