/*
 * Describes one subtitle or forced-narrative track: language code, type, optional subtype and
 * track group id, forced flag, display name and mutable sample text. Two notions of equality
 * exist. equals and hashCode use the code, track group id, type, display name and forced flag,
 * while equalsIgnoreTrackGroupId drops the track group id so the same language can be matched
 * across track groups. Subtype and sample text take part in neither.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Subtitle wrapper class containing language information.
 */
public class SubtitleLanguage {
    private final String mLanguageCode;
    private final SubtitleType mType;
    private final SubtitleSubtype mSubtitleSubtype;
    private final String mTrackGroupId;
    private final boolean mIsForced;
    private final String mDisplayName;
    /**
     * The only mutable field. It is set after construction through setSampleText and is left out
     * of equals and hashCode, so changing it does not move an instance within a hash set or map.
     */
    private String mSampleText;

    /**
     * Copies the fields of a core Subtitle, with its isForcedNarrative value becoming the forced
     * flag; the delegated constructor then null-checks the code, type and display name.
     */
    public SubtitleLanguage(@Nonnull final Subtitle subtitle) {
        this(subtitle.getLanguageCode(), subtitle.getType(), subtitle.getSubType(), subtitle.getTrackGroupId(),
                subtitle.isForcedNarrative(), subtitle.getDisplayName()
        );
    }

    public SubtitleLanguage(@Nonnull final String languageCode,
                            @Nonnull final SubtitleType type,
                            @Nullable final SubtitleSubtype subtitleSubtype,
                            @Nullable final String trackGroupId,
                            final boolean isForced,
                            @Nonnull final String displayName) {
        mLanguageCode = Preconditions.checkNotNull(languageCode, "languageCode");
        mType = Preconditions.checkNotNull(type, "type");
        mSubtitleSubtype = subtitleSubtype;
        mTrackGroupId = trackGroupId;
        mIsForced = isForced;
        mDisplayName = Preconditions.checkNotNull(displayName, "displayName");
    }

    /**
     * Matches on language code and type only. Track group id, forced flag and display name are
     * ignored, so a narrative track and a subtitle track with the same code and type both fit the
     * same preference.
     */
    public boolean doesFitLanguagePreference(final SubtitleLanguagePreference languagePreference) {
        return Objects.equal(mLanguageCode, languagePreference.getLanguageCode()) &&
                mType == languagePreference.getSubtitleType();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof SubtitleLanguage)) {
            return false;
        }

        final SubtitleLanguage that = (SubtitleLanguage) obj;
        return
                Objects.equal(this.mLanguageCode, that.mLanguageCode) &&
                Objects.equal(this.mTrackGroupId, that.mTrackGroupId) &&
                this.mType == that.mType &&
                Objects.equal(this.mDisplayName, that.mDisplayName) &&
                this.mIsForced == that.mIsForced;
    }

    /**
     * Compares this and supplied subtitle language ignoring track group id
     * @param that - the subtitle language to compare against
     * @return true if both subtitle languages are "equal" according to their language code,
     * subtitle type, display name and forced flag regardless of track group id. Otherwise, returns false
     */
    public boolean equalsIgnoreTrackGroupId(final SubtitleLanguage that) {
        // Same comparison as equals minus the track group id. For example, two tracks with
        // identical code, type, display name and forced flag but in track groups A and B are
        // unequal under equals yet equal here.
        return Objects.equal(this.mLanguageCode, that.mLanguageCode) &&
                this.mType == that.mType &&
                Objects.equal(this.mDisplayName, that.mDisplayName) &&
                this.mIsForced == that.mIsForced;
    }

    @Nullable
    public String getDisplayName() {
        return mDisplayName;
    }


    @Nonnull
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public String getSampleText() {
        return mSampleText;
    }

    @Nullable
    public SubtitleSubtype getSubtitleSubtype() {
        return mSubtitleSubtype;
    }

    @Nonnull
    public SubtitleType getSubtitleType() {
        return mType;
    }

    @Nullable
    public String getTrackGroupId() {
        return mTrackGroupId;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields that equals compares, which keeps equal instances on
        // equal hash codes.
        return Objects.hashCode(mTrackGroupId, mLanguageCode, mType, mIsForced, mDisplayName);
    }

    public boolean isForced() {
        return mIsForced;
    }

    public void setSampleText(@Nonnull final String sampleText) {
        mSampleText = sampleText;
    }

    @Override
    public String toString() {
        // Forced tracks are labelled Narrative and all others Subtitle; a null track group id or
        // sample text prints as "null".
        return String.format("%s trackGroupId(%s) language (%s) type (%s) DisplayName (%s) SampleText(%s)",
                ((mIsForced) ? "Narrative" : "Subtitle"), mTrackGroupId, mLanguageCode, mType.name(), mDisplayName, mSampleText);
    }
}
