/*
 * Keeps a read-only map from image type to URL for a title. The map is filled through the nested
 * Builder, either directly or by Jackson during JSON deserialization, and is carried between
 * Android components as a Parcel. Jackson passes each JSON property name and value to the string
 * overload of addImageUrl. That overload maps the name to an ImageUrlType and then calls the typed
 * overload, so unknown names and null or empty URLs never reach the map. Equality and hashing
 * depend only on that map.
 */
package com.amazon.avod.core.titlemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonDeserialize(builder = TitleImageUrls.Builder.class)
public class TitleImageUrls implements Parcelable, Serializable {
    private final ImmutableMap<ImageUrlType, String> mImageUrls;

    //CHECKSTYLE:OFF
    public final static Parcelable.Creator<TitleImageUrls> CREATOR = new ParcelableCreator();
    //CHECKSTYLE:ON

    public enum ImageUrlType {
        TITLE,
        LEGACY,
        LEGACY_PRIME,
        WIDE,
        WIDE_PRIME,
        HERO,
        SEASON_HERO;

        /**
         * Matches the exact, case-sensitive constant name, so "wide" or a null name gives null
         * rather than WIDE.
         */
        @Nullable
        public static ImageUrlType lookup(@Nullable final String name) {
            for (final ImageUrlType imageUrlType : ImageUrlType.values()) {
                if (imageUrlType.name().equals(name)) {
                    return imageUrlType;
                }
            }
            return null;
        }
    }

    TitleImageUrls(@Nonnull final ImmutableMap<ImageUrlType, String> imageUrls) {
        this.mImageUrls = Preconditions.checkNotNull(imageUrls, "imageUrls");
    }

    /**
     * Yields absent when the builder skipped or never received a URL for this type; a null type
     * fails with NullPointerException.
     */
    @Nonnull
    public Optional<String> get(@Nonnull final ImageUrlType imageUrlType) {
        return Optional.fromNullable(this.mImageUrls.get(Preconditions.checkNotNull(imageUrlType, "imageUrlType")));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mImageUrls);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TitleImageUrls)) {
            return false;
        }

        final TitleImageUrls that = (TitleImageUrls) o;
        return Objects.equal(this.mImageUrls, that.mImageUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonPOJOBuilder
    public static class Builder {
        /**
         * Guava's ImmutableMap.Builder rejects duplicate keys when build is called, so adding two
         * non-empty URLs for the same type makes build throw IllegalArgumentException.
         */
        private final ImmutableMap.Builder<ImageUrlType, String> mImageUrls = new ImmutableMap.Builder<>();

        public Builder addImageUrl(@Nonnull final ImageUrlType imageUrlType, @Nullable final String imageUrl) {
            Preconditions.checkNotNull(imageUrlType, "imageUrlType");
            if (!Strings.isNullOrEmpty(imageUrl)) { // Don't add empty or null URLs
                this.mImageUrls.put(imageUrlType, imageUrl);
            }
            return this;
        }

        @JsonAnySetter
        public Builder addImageUrl(@Nonnull final String imageUrlTypeName, @Nullable final String imageUrl) {
            final ImageUrlType imageUrlType = ImageUrlType.lookup(imageUrlTypeName);
            if (imageUrlType != null) {
                return addImageUrl(imageUrlType, imageUrl);
            } else {
                // Silently discard unrecognized asset types
                return this;
            }
        }

        public TitleImageUrls build() {
            return new TitleImageUrls(this.mImageUrls.build());
        }
    }

    /**
     * Writes the whole map as a single value, which createFromParcel must read back with one
     * matching read.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeMap(this.mImageUrls);
    }

    private static class ParcelableCreator implements Creator<TitleImageUrls> {
        @Override
        public TitleImageUrls createFromParcel(final Parcel source) {
            // Reads back the map written by writeToParcel as a HashMap, using this class's loader
            // for the classes of the stored entries, and copies it into an immutable map.
            return new TitleImageUrls(ImmutableMap.copyOf(
                    source.readHashMap(TitleImageUrls.class.getClassLoader())));
        }

        @Override
        public TitleImageUrls[] newArray(final int size) {
            return new TitleImageUrls[size];
        }
    }
}
