package com.amazon.avod.media.download.plugin.reporting;

import javax.annotation.Nonnull;

/**
 * Whether subtitles are shown after a subtitle change.
 */
public enum SubtitleState {
    ENABLED("Enabled"),
    DISABLED("Disabled");

    private final String mQosName;

    SubtitleState(@Nonnull final String qosName) {
        mQosName = qosName;
    }

    /**
     * @return the name of the state in quality of service reports
     */
    @Nonnull
    public String getQosName() {
        return mQosName;
    }
}
