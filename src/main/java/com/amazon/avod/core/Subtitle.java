/*
 * Describes one subtitle track: its name, language, data URL, three enum classifications, an
 * optional track group and a forced-narrative flag. It is built through the @JsonCreator
 * constructor or restored from a Parcel. The public constructor turns raw strings into enums with
 * each enum's lookup. The Parcel path instead writes enum names and reads them back with valueOf.
 * equals, hashCode and toString all cover the same eight fields.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Subtitle implements Parcelable {

    /**
     * Interface for Android to create an instance of this object from a Parcel object.
     */
    public static final Parcelable.Creator<Subtitle> CREATOR = new Creator<Subtitle>() {
        // Rebuilds a Subtitle through the private Parcel constructor.
        @Override
        public Subtitle createFromParcel(final Parcel in) {
            return new Subtitle(in);
        }

        @Override
        public Subtitle[] newArray(final int size) {
            return new Subtitle[size];
        }
    };

    private final String mDisplayName;
    private final String mLanguageCode;
    private final String mURL;
    private final SubtitleType mType;
    private final SubtitleSubtype mSubType;
    private final SubtitleFormat mFormat;
    /**
     * The only nullable string field; equals, hashCode and toString accept a null value here.
     */
    private final String mTrackGroupId;
    private final boolean mIsForcedNarrative;

    /**
     * Reads in writeToParcel's order; the three enum fields return through valueOf on the written
     * names, so an unknown or null name throws rather than falling back.
     */
    private Subtitle(@Nonnull final Parcel parcel) {
        mDisplayName = parcel.readString();
        mLanguageCode = parcel.readString();
        mURL = parcel.readString();
        mType = SubtitleType.valueOf(parcel.readString());
        mSubType = SubtitleSubtype.valueOf(parcel.readString());
        mFormat = SubtitleFormat.valueOf(parcel.readString());
        mTrackGroupId = parcel.readString();
        mIsForcedNarrative = parcel.readInt() == 1;
    }

    /**
     * @param displayName Human-readable name associated with the subtitles. Must not be null.
     * @param languageCode Language code associated with the subtitles. Must not be null.
     * @param url Data URL to fetch the subtitles from. Must not be null.
     * @param type Assessment subtitle's intended use.
     * @param subType Intended audience.
     * @param format Content format.
     */
    @JsonCreator
    public Subtitle(@JsonProperty("displayName") @Nonnull final String displayName,
                    @JsonProperty("languageCode") @Nonnull final String languageCode,
                    @JsonProperty("url") @Nonnull final String url,
                    @JsonProperty("type") @Nonnull final String type,
                    @JsonProperty("subType") @Nonnull final String subType,
                    @JsonProperty("format") @Nonnull final String format,
                    @JsonProperty("trackGroupId") @Nullable final String trackGroupId,
                    @JsonProperty("forcedNarrative") final boolean isForcedNarrative) {
        mDisplayName = Preconditions.checkNotNull(displayName, "displayName");
        // Lowercased with the device's default locale before storing, so "EN" and "en" produce
        // equal objects.
        mLanguageCode = Preconditions.checkNotNull(languageCode, "languageCode").toLowerCase(Locale.getDefault());
        mURL = Preconditions.checkNotNull(url, "URL");
        // Each raw string is null-checked first, then converted by that enum's lookup.
        mType = SubtitleType.lookup(Preconditions.checkNotNull(type, "type"));
        mSubType = SubtitleSubtype.lookup(Preconditions.checkNotNull(subType, "subtype"));
        mFormat = SubtitleFormat.lookup(Preconditions.checkNotNull(format, "format"));
        // Stored as given, with no null check.
        mTrackGroupId = trackGroupId;
        mIsForcedNarrative = isForcedNarrative;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        // Beyond identity, all eight fields must match; instanceof lets a subclass instance
        // compare equal.
        if (obj == this) {
            return true;
        } else if (obj instanceof Subtitle) {
            final Subtitle other = (Subtitle) obj;
            return Objects.equal(mDisplayName, other.getDisplayName()) &&
                    Objects.equal(mLanguageCode, other.getLanguageCode()) &&
                    Objects.equal(mURL, other.getURL()) &&
                    Objects.equal(mType, other.getType()) &&
                    Objects.equal(mSubType, other.getSubType()) &&
                    Objects.equal(mFormat, other.getFormat()) &&
                    Objects.equal(mTrackGroupId, other.getTrackGroupId()) &&
                    (mIsForcedNarrative == other.isForcedNarrative());
        }
        return false;
    }

    @Nonnull
    public String getDisplayName() {
        return mDisplayName;
    }

    public SubtitleFormat getFormat() {
        return mFormat;
    }

    @Nonnull
    public String getLanguageCode() {
        return mLanguageCode;
    }

    public SubtitleSubtype getSubType() {
        return mSubType;
    }

    @Nullable
    public String getTrackGroupId() {
        return mTrackGroupId;
    }

    public SubtitleType getType() {
        return mType;
    }

    @Nonnull
    public String getURL() {
        return mURL;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, keeping the two consistent for sets
        // and map keys.
        return Objects.hashCode(mDisplayName, mLanguageCode, mURL, mType, mSubType, mFormat, mTrackGroupId,
                mIsForcedNarrative);
    }

    public boolean isForcedNarrative() {
        return mIsForcedNarrative;
    }

    @Override
    public String toString() {
        // These labels differ from the JSON property names: "subtype" and "isForced" here versus
        // "subType" and "forcedNarrative".
        return MoreObjects.toStringHelper(this)
                        .add("displayName", mDisplayName)
                        .add("languageCode", mLanguageCode)
                        .add("URL", mURL)
                        .add("type", mType)
                        .add("subtype", mSubType)
                        .add("format", mFormat)
                        .add("trackGroupId", mTrackGroupId)
                        .add("isForced", mIsForcedNarrative)
                        .toString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mDisplayName);
        dest.writeString(mLanguageCode);
        dest.writeString(mURL);
        dest.writeString(mType.name());
        dest.writeString(mSubType.name());
        dest.writeString(mFormat.name());
        dest.writeString(mTrackGroupId);
        // Written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(mIsForcedNarrative ? 1 : 0);
    }

}
