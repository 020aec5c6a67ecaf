package com.amazon.avod.content.urlvending;

import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Encapsulates audio track metadata
 */
@Immutable
public class AudioTrackMetadata {

    @Nonnull
    private final String mAudioTrackId;

    @Nonnull
    private final String mTrackGroupId;

    @Nonnull
    private final String mDisplayName;

    @Nonnull
    private final String mLanguageCode;

    private final boolean mIsDefaultTrack;

    @Nonnull
    private final String mSubtype;

    /**
     * The index is kept as a string exactly as supplied; an absent index becomes the empty string.
     */
    @Nonnull
    private final String mIndex;

    /**
     * Null values are stored as empty strings.
     *
     * @param audioTrackId           The audio track ID
     * @param trackGroupId           The group the track belongs to
     * @param displayName            A user displayable string for the audio track
     * @param languageCode           The language code of the track
     * @param isDefaultAudioTrack    True if this is the default audio track
     * @param subtype                Additional subtype information
     * @param index                  Index of the track
     */
    @JsonCreator
    public AudioTrackMetadata(@JsonProperty("audioTrackId") @Nullable final String audioTrackId,
                              @JsonProperty("trackGroupId") @Nullable final String trackGroupId,
                              @JsonProperty("displayName") @Nullable final String displayName,
                              @JsonProperty("languageCode") @Nullable final String languageCode,
                              @JsonProperty("isDefaultAudioTrack") final boolean isDefaultAudioTrack,
                              @JsonProperty("subtype") @Nullable final String subtype,
                              @JsonProperty("index") @Nullable final String index) {
        // Every string field is normalized, so getters never return null. A track built with a
        // null ID equals, and hashes the same as, one built with an empty ID.
        mAudioTrackId = Strings.nullToEmpty(audioTrackId);
        mTrackGroupId = Strings.nullToEmpty(trackGroupId);
        mDisplayName = Strings.nullToEmpty(displayName);
        mLanguageCode = Strings.nullToEmpty(languageCode);
        mIsDefaultTrack = isDefaultAudioTrack;
        mSubtype = Strings.nullToEmpty(subtype);
        mIndex = Strings.nullToEmpty(index);
    }

    /**
     * @return the audioTrackId
     */
    @Nonnull
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    /**
     * @return the trackGroupId
     */
    @Nonnull
    public String getTrackGroupId() {
        return mTrackGroupId;
    }

    /**
     * @return the displayName
     */
    @Nonnull
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * @return the languageCode
     */
    @Nonnull
    public String getLanguageCode() {
        return mLanguageCode;
    }

    /**
     * @return the isDefaultAudioTrack
     */
    public boolean getIsDefaultAudioTrack() {
        return mIsDefaultTrack;
    }

    /**
     * @return the subtype
     */
    @Nonnull
    public String getSubtype() {
        return mSubtype;
    }

    /**
     * @return the index
     */
    @Nonnull
    public String getIndex() {
        return mIndex;
    }

    /**
     * Compares all seven fields. hashCode must keep hashing exactly the same set, or equal tracks
     * could land in different hash buckets.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioTrackMetadata)) {
            return false;
        }
        final AudioTrackMetadata other = (AudioTrackMetadata) o;
        return Objects.equal(mAudioTrackId, other.mAudioTrackId) &&
               Objects.equal(mTrackGroupId, other.mTrackGroupId) &&
               Objects.equal(mDisplayName, other.mDisplayName) &&
               Objects.equal(mLanguageCode, other.mLanguageCode) &&
               Objects.equal(mIsDefaultTrack, other.mIsDefaultTrack) &&
               Objects.equal(mSubtype, other.mSubtype) &&
               Objects.equal(mIndex, other.mIndex);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("audioTrackId", getAudioTrackId())
                .add("displayName", getDisplayName())
                .add("isDefaultTrack", getIsDefaultAudioTrack())
                .add("trackGroupId", getTrackGroupId())
                .add("languageCode", getLanguageCode())
                .add("subtype", getSubtype())
                .add("index", getIndex())
                .toString();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; add or remove a field in both places together.
        return Objects.hashCode(mAudioTrackId, mTrackGroupId, mDisplayName, mLanguageCode, mIsDefaultTrack, mSubtype, mIndex);
    }

    /**
     * @return Returns an audio track preference object for this AudioTrackMetadata object.
     */
    @Nonnull
    public AudioTrackPreference toAudioTrackPreference() {
        // Only language code, subtype and index carry over. Tracks that differ only in ID, group,
        // display name or default flag produce preferences built from the same values.
        return new AudioTrackPreference(mLanguageCode, mSubtype, mIndex);
    }
}
