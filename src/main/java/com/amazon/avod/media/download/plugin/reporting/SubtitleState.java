package com.amazon.avod.media.download.plugin.reporting;

import javax.annotation.Nonnull;

/**
 * The state of subtitles after a subtitle change.
 */
public enum SubtitleState {
    /** Subtitles were turned on. */
    ENABLED("Enabled", "SubtitlesEnabled"),
    /** Subtitles stayed on in another language. */
    LANGUAGE_CHANGED("LanguageChanged", "SubtitlesLanguageChanged"),
    /** Subtitles were turned off. */
    DISABLED("Disabled", "SubtitlesDisabled");

    private final String mQosName;
    private final String mEventSubtype;

    SubtitleState(@Nonnull final String qosName, @Nonnull final String eventSubtype) {
        mQosName = qosName;
        mEventSubtype = eventSubtype;
    }

    /**
     * @return the name of the state in quality of service notes
     */
    @Nonnull
    public String getQosName() {
        return mQosName;
    }

    /**
     * @return the subtype of the metric reported for a change to this state
     */
    @Nonnull
    public String getEventSubtype() {
        return mEventSubtype;
    }
}
