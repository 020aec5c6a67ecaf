package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Utility class for converting four-CC string to ITS codec types.
 */
public class NativeCodecTypes {

    public static final int VIDEO_STREAM_AVC = 612;

    public static final int VIDEO_STREAM_HEVC = 613;

    public static final int AUDIO_STREAM_AAC = 2732;

    /**
     * Codec type used for the DDP and Atmos audio stream types.
     */
    public static final int AUDIO_STREAM_DDP = 3544;

    /**
     * Lookups upper-case the input first, so these sets must hold upper-case entries only.
     */
    private static final Set<String> HEVC_FOUR_CCS = ImmutableSet.of("HVC1", "HEV1", "H265");

    private static final Set<String> AVC_FOUR_CCS = ImmutableSet.of("AVC1", "H264");

    /**
     * @return an int code corresponding to the given four-CC string
     * @throws PlaybackException when the given four-CC is not known.
     */
    public static int valueOf(final String fourCc) throws PlaybackException {
        int codecType;

        // Audio four-CCs match ignoring case, and all three AAC variants share one codec type.
        if (fourCc.equalsIgnoreCase(AudioStreamType.AACL.getFourCC())
                || fourCc.equalsIgnoreCase(AudioStreamType.AACH.getFourCC())
                || fourCc.equalsIgnoreCase(AudioStreamType.AACHV2.getFourCC())
        ) {
            codecType = AUDIO_STREAM_AAC;
        } else if (fourCc.equalsIgnoreCase(AudioStreamType.DDP.getFourCC())
                || fourCc.equalsIgnoreCase(AudioStreamType.ATMOS.getFourCC())
        ) {
            codecType = AUDIO_STREAM_DDP;
        } else if (AVC_FOUR_CCS.contains(fourCc.toUpperCase())) {
            codecType = VIDEO_STREAM_AVC;
        } else if (HEVC_FOUR_CCS.contains(fourCc.toUpperCase())) {
            codecType = VIDEO_STREAM_HEVC;
        } else {
            // Any unlisted value, including an empty string, ends here. A null four-CC throws
            // NullPointerException at the first comparison instead.
            throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR, "Unknown requested fourCC: " + fourCc);
        }

        return codecType;
    }
}
