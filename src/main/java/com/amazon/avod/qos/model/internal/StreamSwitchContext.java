/*
 * Immutable holder of one audio track switch. ReporterContext keeps it from startAudioTrackSwitch
 * until finishAudioTrackSwitch, and the switch is reported from its values.
 */
package com.amazon.avod.qos.model.internal;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * An audio track switch in progress: the language switched from and the track ids before and
 * after, reported once the switch completes.
 */
public class StreamSwitchContext {
    private final String mLanguage;
    private final String mOldAudioTrackId;
    private final String mNewAudioTrackId;

    /**
     * No argument is checked, so any of the three may be null, which the getters return as is and
     * toString prints as null.
     */
    public StreamSwitchContext(@Nullable final String language, @Nullable final String oldAudioTrackId,
            @Nullable final String newAudioTrackId) {
        mLanguage = language;
        mOldAudioTrackId = oldAudioTrackId;
        mNewAudioTrackId = newAudioTrackId;
    }

    @Nullable
    public String getLanguage() {
        return mLanguage;
    }

    @Nullable
    public String getOldAudioTrackId() {
        return mOldAudioTrackId;
    }

    @Nullable
    public String getNewAudioTrackId() {
        return mNewAudioTrackId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("language", mLanguage)
                .add("oldAudioTrackId", mOldAudioTrackId)
                .add("newAudioTrackId", mNewAudioTrackId)
                .toString();
    }
}
