/*
 * Immutable description of one audio track of a title: language code, audio format, track id,
 * display name, track type and an original-language flag. It is built through the nested Builder
 * and passed between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must write and read the six fields in the same order and form, and equals, hashCode and toString
 * all cover the same six fields.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.media.AudioFormat;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * The audio languages and asset keys available for a title.
 */
public class AudioLanguageAsset implements Parcelable, Serializable {

    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<AudioLanguageAsset> CREATOR = new Creator<AudioLanguageAsset>() {
        @Override
        public AudioLanguageAsset createFromParcel(final Parcel source) {
            return new AudioLanguageAsset(source);
        }

        @Override
        public AudioLanguageAsset[] newArray(final int size) {
            return new AudioLanguageAsset[size];
        }
    };
    private final String mDisplayName;
    private final AudioFormat mAudioFormat;
    private final String mTrackId;
    private final String mLanguageCode;
    private final String mTrackType;
    private final boolean mIsOriginalLanguage;

    /**
     * Every reference field is required, so a builder with any unset string or format fails here
     * with a NullPointerException naming the field.
     */
    @SuppressWarnings("synthetic-access")
    private AudioLanguageAsset(@Nonnull final String languageCode, @Nonnull final AudioFormat audioFormat,
            @Nonnull final String trackId, @Nonnull final  String displayName, @Nonnull final String trackType,
            final boolean isOriginalLanguage) {
        mLanguageCode = Preconditions.checkNotNull(languageCode, "languageCode");
        mAudioFormat = Preconditions.checkNotNull(audioFormat, "audioFormat");
        mTrackId = Preconditions.checkNotNull(trackId, "audioTrackId");
        mDisplayName = Preconditions.checkNotNull(displayName, "displayName");
        mTrackType = Preconditions.checkNotNull(trackType, "trackType");
        mIsOriginalLanguage = isOriginalLanguage;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: language code, format name,
     * track id, display name, track type, then the flag as an int where 1 means true. Changing one
     * side without the other misaligns every later field.
     */
    private AudioLanguageAsset(final Parcel input) {
        mLanguageCode = input.readString();
        // The format travels as its enum name and is turned back through AudioFormat.fromString.
        mAudioFormat = AudioFormat.fromString(input.readString());
        mTrackId = input.readString();
        mDisplayName = input.readString();
        mTrackType = input.readString();
        mIsOriginalLanguage = (input.readInt() == 1);
    }

    /**
     * Get a new {@link com.amazon.avod.core.AudioLanguageAsset.Builder}.
     */
    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AudioLanguageAsset))
            return false;
        final AudioLanguageAsset other = (AudioLanguageAsset)obj;
        // Compares all six fields, with the boolean flag boxed by Objects.equal.
        return Objects.equal(mTrackType, other.mTrackType) &&
                Objects.equal(mDisplayName, other.mDisplayName) &&
                Objects.equal(mLanguageCode, other.mLanguageCode) &&
                Objects.equal(mAudioFormat, other.mAudioFormat) &&
                Objects.equal(mTrackId, other.mTrackId) &&
                Objects.equal(mIsOriginalLanguage, other.mIsOriginalLanguage);
    }

    @Nonnull
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    @Nonnull
    public String getDisplayName() {
        return mDisplayName;
    }

    @Nonnull
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nonnull
    public String getTrackId() {
        return mTrackId;
    }

    @Nonnull
    public String getTrackType() {
        return mTrackType;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal assets hash alike.
        return Objects.hashCode(mTrackType,
                                mDisplayName,
                                mLanguageCode,
                                mAudioFormat,
                                mTrackId,
                                mIsOriginalLanguage);
    }

    public boolean isOriginalLanguage() {
        return mIsOriginalLanguage;
    }

    @Override
    public String toString() {
        // The track id is printed under the label assetKey.
        return MoreObjects.toStringHelper(this)
            .add("trackType", mTrackType)
            .add("displayName", mDisplayName)
            .add("languageCode", mLanguageCode)
            .add("audioFormat", mAudioFormat.name())
            .add("assetKey", mTrackId)
            .add("isOriginalLanguage", mIsOriginalLanguage)
            .toString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mLanguageCode);
        dest.writeString(mAudioFormat.name());
        dest.writeString(mTrackId);
        dest.writeString(mDisplayName);
        dest.writeString(mTrackType);
        // The boolean is written as 1 or 0 because the Parcel constructor reads it back with
        // readInt.
        dest.writeInt(mIsOriginalLanguage ? 1 : 0);
    }

    /**
     * Builder class for {@code AudioLanguageAsset}<BR>
     * <B>NOTE:</B> Not thread safe
     */
    public static class Builder {
        private AudioFormat mAudioFormat;
        private String mDisplayName;
        private String mLanguageCode;
        private String mTrackId;
        private String mTrackType;
        /**
         * Defaults to false when setIsOriginalLanguage is never called. Every other field starts
         * null and must be set before build.
         */
        private boolean mIsOriginalLanguage = false;

        private Builder() {
        }

        /**
         * Get a {@code AudioLanguageAsset} from the current state of the Builder.
         */
        @Nonnull
        public AudioLanguageAsset build() {
            // Each call creates a new asset from the current values, so the builder can be reused
            // after changing some setters.
            return new AudioLanguageAsset(mLanguageCode, mAudioFormat, mTrackId, mDisplayName,
                    mTrackType, mIsOriginalLanguage);
        }

        @Nonnull
        public Builder setAudioFormat(final AudioFormat audioFormat) {
            mAudioFormat = audioFormat;
            return this;
        }

        @Nonnull
        public Builder setDisplayName(final String displayName) {
            mDisplayName = displayName;
            return this;
        }

        @Nonnull
        public Builder setIsOriginalLanguage(final boolean isOriginalLanguage) {
            mIsOriginalLanguage = isOriginalLanguage;
            return this;
        }

        @Nonnull
        public Builder setLanguageCode(final String languageCode) {
            mLanguageCode = languageCode;
            return this;
        }

        @Nonnull
        public Builder setTrackId(final String assetKey) {
            mTrackId = assetKey;
            return this;
        }

        @Nonnull
        public Builder setTrackType(final String audioTrackType) {
            mTrackType = audioTrackType;
            return this;
        }
    }
}
