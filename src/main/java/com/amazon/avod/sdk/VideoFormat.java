package com.amazon.avod.sdk;

import javax.annotation.Nullable;

/**
 * Enumerated type representing the video format of a video.
 */
public enum VideoFormat {
    /** Ultra High Definition video format. */
    UHD_VIDEO(ParameterKeys.SdkVideoFormat.UHD_VIDEO),
    /** High Definition video format. */
    HD_VIDEO(ParameterKeys.SdkVideoFormat.HD_VIDEO),
    /** Standard Definition video format. */
    SD_VIDEO(ParameterKeys.SdkVideoFormat.SD_VIDEO);

    private final String mVideoFormat;

    private VideoFormat(final String videoFormat) {
        // The strings come from ParameterKeys.SdkVideoFormat, so the two stay in step.
        mVideoFormat = videoFormat;
    }

    /**
     * The match is exact and case-sensitive. Null or any other string returns null, which callers
     * must handle.
     */
    @Nullable
    /* default */static VideoFormat fromSdkVideoFormat(final String sdkVideoFormat) {
        for (final VideoFormat format : VideoFormat.values()) {
            if (format.mVideoFormat.equals(sdkVideoFormat)) {
                return format;
            }
        }

        return null;
    }

    /**
     * Returns the string for the video format.
     * @return The string for the video format.
     */
    @Override
    public String toString() {
        // Returns the exchanged string, which fromSdkVideoFormat maps back to this constant.
        return mVideoFormat;
    }
}
