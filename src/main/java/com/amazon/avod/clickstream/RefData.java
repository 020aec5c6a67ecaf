/*
 * Immutable value carrying clickstream analytics: a string map whose "refMarker" entry holds the
 * ref marker, an optional A9Analytics, and optional JSON kept as text. Instances come from the
 * static factories or from Builder. Builder starts from a map, a single ref marker, or an existing
 * RefData and overrides only the A9 or JSON parts. modifyRefMarker returns a copy with the marker
 * wrapped by a prefix and suffix. Parceling writes map, A9Analytics and JSON string in that order,
 * and CREATOR reads them back in the same order. equals and hashCode both use all three fields.
 */
package com.amazon.avod.clickstream;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.clickstream.api.A9Analytics;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ParcelUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RefData info.
 * <p>
 * A helper object, which allows for (defined) structured metadata for Clickstream/A9 analytics data.
 * Modifications always return a new immutable instance.
 * <p>
 * This class is exposed as Parcelable to be able to "wrap" a RefData object, which in addition to
 * it's analytics properties, also holds A9Analytics... which in itself needs to be parcellable.
 */
public class RefData implements Parcelable, Serializable {

    /**
     * Not every map is guaranteed to contain "refMarker"; a map passed to fromAnalytics may lack
     * it, and then toString and modifyRefMarker see null for it.
     */
    private final ImmutableMap<String, String> mAnalytics; // NOPMD
    private final @Nullable A9Analytics mA9Analytics;
    /**
     * Holds optional JSON string, which is represented internally as a string, to make parceling easier...
     */
    private final String mJsonString;

    /**
     * Only Builder, modifyRefMarker and CREATOR call this; analytics must be non-null, the other
     * two may be null.
     */
    private RefData(@Nonnull final ImmutableMap<String, String> analytics,
                    @Nullable final A9Analytics a9Analytics,
                    @Nullable final String jsonString) {
        mAnalytics = Preconditions.checkNotNull(analytics, "analytics");
        mA9Analytics = a9Analytics;
        mJsonString = jsonString;
    }

    /**
     * Copies all three fields, so a built result differs from refData only in what the returned
     * builder overrides.
     */
    @Nonnull
    public static Builder builder(@Nonnull final RefData refData) {
        return new Builder(refData);
    }

    @Nonnull
    public static Builder builder(@Nonnull final ImmutableMap<String, String> analytics) {
        return new Builder(analytics);
    }

    /**
     * Produces a one-entry map keyed "refMarker"; Guava's ImmutableMap.of rejects a null value
     * with a NullPointerException.
     */
    @Nonnull
    public static Builder builder(@Nonnull final String refMarker) {
       return new Builder(ImmutableMap.of("refMarker", refMarker));
    }

    /**
     * Passing a null a9Analytics yields the same result as fromRefMarker(refMarker).
     */
    @Nonnull
    public static RefData fromA9Analytics(@Nonnull final String refMarker, @Nullable final A9Analytics a9Analytics) {
        return RefData
                .builder(refMarker)
                .withA9Analytics(a9Analytics)
                .build();
    }

    /**
     * Jackson uses this factory to create a RefData from a JSON object read as a string map; A9
     * and JSON parts stay null.
     */
    @Nonnull
    @JsonCreator
    public static RefData fromAnalytics(@Nonnull final ImmutableMap<String, String> analytics) {
        return RefData
                .builder(analytics)
                .build();
    }

    @Nonnull
    public static RefData fromRefMarker(@Nonnull final String refMarker) {
        return RefData
                .builder(refMarker)
                .build();
    }

    /**
     * Constructs a new {@link RefData} object whose refMarker is joined with the given prefix
     * before it and the given suffix after it.
     *
     * @param appendedSuffix
     *  Suffix appended to the ref marker.
     */
    @Nonnull
    public static RefData modifyRefMarker(@Nonnull final RefData refData,
                                          @Nonnull final String prefix,
                                          @Nonnull final String appendedSuffix) {
        Preconditions.checkNotNull(refData, "refData");
        Preconditions.checkNotNull(prefix, "prefix");
        Preconditions.checkNotNull(appendedSuffix, "suffix");
        // Copies into a LinkedHashMap because the stored map is immutable; the original RefData is
        // left unchanged.
        Map<String, String> analytics = Maps.newLinkedHashMap(refData.mAnalytics);

        // May be null when the map has no "refMarker" entry; the result then depends on how
        // RefMarkerUtils.join handles null.
        final String originalRefMarker = analytics.get("refMarker");
        // Joins in two steps so the order is prefix, then original marker, then suffix.
        final String intermediateRefMarker = RefMarkerUtils.join(prefix, originalRefMarker);
        final String newRefMarker = RefMarkerUtils.join(intermediateRefMarker, appendedSuffix);

        // Replace the refMarker entry with the modified one.
        analytics.put("refMarker", newRefMarker);
        // The A9Analytics and JSON text carry over unchanged. Putting an existing key keeps its
        // position in a LinkedHashMap, so "refMarker" stays where it was, or is appended last if
        // it was absent.
        return new RefData(ImmutableMap.copyOf(analytics), refData.mA9Analytics, refData.mJsonString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object otherObj) {
        if (this == otherObj) {
            return true;
        } else if (!(otherObj instanceof RefData)) {
            return false;
        }

        final RefData otherRefData = (RefData) otherObj;

        // Uses the same three fields as hashCode, so equal objects hash alike.
        return Objects.equal(mAnalytics, otherRefData.mAnalytics)
               && Objects.equal(mA9Analytics, otherRefData.mA9Analytics)
               && Objects.equal(mJsonString, otherRefData.mJsonString);
    }

    @Deprecated
    @Nullable
    public A9Analytics getA9Analytics() {
        return mA9Analytics;
    }

    @Deprecated
    @Nonnull
    public ImmutableMap<String, String> getAnalytics() {
        return mAnalytics;
    }

    @Deprecated
    @Nonnull
    public JSONObject getJsonValues() {
        JSONObject jsonObject;
        // A new JSONObject is parsed on every call, so edits to it never reach this RefData. Null
        // or empty text gives an empty object.
        if (Strings.isNullOrEmpty(mJsonString)) {
            jsonObject =  new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(mJsonString);
            } catch (final JSONException ex) {
                DLog.warnf("Couldn't create a JSONObject from the jsonString provided. Values: %s", mJsonString);
                jsonObject = new JSONObject();
            }
        }

        return jsonObject;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mAnalytics, mA9Analytics, mJsonString);
    }

    @Override
    public String toString() {
        // Prints null for a missing marker, and shows only the map's size, not its other entries.
        final String refMarker = mAnalytics.get("refMarker");
        return MoreObjects
                .toStringHelper(this.getClass().getSimpleName())
                .add("ref", refMarker)
                .add("analyticsSize", mAnalytics.size())
                .add("a9Analytics", mA9Analytics)
                .add("jsonValues", mJsonString)
                .toString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the read order in createFromParcel; reordering either side
        // corrupts the parcel.
        dest.writeMap(mAnalytics);
        dest.writeParcelable(mA9Analytics, flags);
        dest.writeString(mJsonString);
    }

    public static final Parcelable.Creator<RefData> CREATOR = new Parcelable.Creator<RefData>() {

        @Override
        public RefData createFromParcel(final Parcel source) {
            final ImmutableMap<String, String> analytics = ParcelUtils.readImmutableMap(source, String.class, String.class);
            final A9Analytics a9Analytics = source.readParcelable(A9Analytics.class.getClassLoader());
            final String jsonString = source.readString();
            // When the map read back is null, no RefData is created and null is returned.
            return analytics == null ? null : new RefData(analytics, a9Analytics, jsonString);
        }

        @Override
        public RefData[] newArray(final int size) {
            return new RefData[size];
        }
    };

    /**
     * Use {@link #builder(ImmutableMap)} to retrieve an instance which is specific
     * to the provided analytics.
     */
    public static class Builder {

        /**
         * Fixed when the builder is created; only the A9 and JSON parts can be changed afterwards.
         */
        private final ImmutableMap<String, String> mAnalytics;
        private @Nullable A9Analytics mA9Analytics;
        private @Nullable String mJsonString;

        private Builder(@Nonnull final ImmutableMap<String, String> analytics) {
            mAnalytics = Preconditions.checkNotNull(analytics, "analytics");
        }

        private Builder(@Nonnull final RefData refData) {
            mAnalytics = refData.mAnalytics;
            mA9Analytics = refData.mA9Analytics;
            mJsonString = refData.mJsonString;
        }

        @Nonnull
        public RefData build() {
            // Each call makes a new RefData from the current builder state, so one builder can
            // produce several instances.
            final RefData refData = new RefData(mAnalytics, mA9Analytics, mJsonString);
            return refData;
        }

        @Nonnull
        public Builder withA9Analytics(@Nullable final A9Analytics a9Analytics) {
            mA9Analytics = a9Analytics;
            return this;
        }

        @Nonnull
        public Builder withJsonValues(@Nonnull final JSONObject jsonValues) {
            // The JSON is turned into text here, so later changes to jsonValues don't affect what
            // the builder holds.
            mJsonString = Preconditions.checkNotNull(jsonValues.toString(), "jsonValues");
            return this;
        }
    }

}
