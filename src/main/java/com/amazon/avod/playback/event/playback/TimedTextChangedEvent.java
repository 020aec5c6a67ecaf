/*
 * Describes a timed-text state: whether subtitles are enabled, plus an optional language, type and
 * subtype, as a standalone value not derived from PlaybackEvent. equals and hashCode cover all
 * four fields, so two events carrying the same state compare equal and hash alike.
 */
package com.amazon.avod.playback.event.playback;

import android.text.TextUtils;

import javax.annotation.Nullable;

public class TimedTextChangedEvent {
    public enum AloysiusTimedTextType { Subtitle, Caption, ForcedNarrative };
    public enum AloysiusTimedTextSubtype { Dialog, Commentary, Descriptive };

    private boolean mIsSubtitlesEnabled;
    @Nullable
    private String mLanguageCode;
    @Nullable
    private AloysiusTimedTextType mSubtitleType;
    @Nullable
    private AloysiusTimedTextSubtype mSubtitleSubtype;

    public TimedTextChangedEvent(boolean isSubtitlesEnabled,
                                 @Nullable String languageCode,
                                 @Nullable AloysiusTimedTextType subtitleType,
                                 @Nullable AloysiusTimedTextSubtype subtitleSubtype) {
        mIsSubtitlesEnabled = isSubtitlesEnabled;
        mLanguageCode = languageCode;
        mSubtitleType = subtitleType;
        mSubtitleSubtype = subtitleSubtype;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof TimedTextChangedEvent)) {
            return false;
        }
        final TimedTextChangedEvent other = (TimedTextChangedEvent)object;
        // TextUtils.equals treats two null language codes as equal, and enums compare by identity,
        // so a null in any field matches only another null.
        return mIsSubtitlesEnabled == other.mIsSubtitlesEnabled
            && TextUtils.equals(mLanguageCode, other.mLanguageCode)
            && mSubtitleType == other.mSubtitleType
            && mSubtitleSubtype == other.mSubtitleSubtype;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public AloysiusTimedTextSubtype getSubtitleSubtype() {
        return mSubtitleSubtype;
    }

    @Nullable
    public AloysiusTimedTextType getSubtitleType() {
        return mSubtitleType;
    }

    @Override
    public int hashCode() {
        // Joins the four fields into one string and hashes it. For example, true, "en", Subtitle
        // and Dialog give "trueenSubtitleDialog", and a null field appears as the text null, which
        // keeps the hash consistent with equals.
        return (mIsSubtitlesEnabled + mLanguageCode + mSubtitleType + mSubtitleSubtype).hashCode();
    }

    public boolean isSubtitlesEnabled() {
        return mIsSubtitlesEnabled;
    }
}
