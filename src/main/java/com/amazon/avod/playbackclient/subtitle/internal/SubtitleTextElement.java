/*
 * Holds one timed subtitle cue: its text, format, display interval in milliseconds, optional
 * region and style ids, and lists of text styles and annotation elements. Instances are made only
 * through Builder, which validates required fields and the interval before the private constructor
 * runs; the constructor re-checks the non-null fields. compareTo places a playback time relative
 * to the interval, and equality considers only timing and text.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The actual subtitle content displayed on the video screen. Specifies when it is displayed and for how long, as well as the content. It
 * may also hold the {@link #getStyleId() styleID} and {@link #getRegionId() regionID} of the base element in order to determine which
 * rendering properties to apply and location to render to.
 */
@Immutable
public class SubtitleTextElement implements Comparable<Long> {
    private final String mSubtitleText;
    private final SubtitleFormat mFormat;
    /**
     * Used as inclusive bounds in compareTo; build guarantees 0 <= begin < end.
     */
    private final long mBeginTimeMillis;
    private final long mEndTimeMillis;
    private final String mRegionId;
    private final String mStyleId;
    /**
     * Stored as the same list instances handed to the builder, and the getters return them
     * directly.
     */
    private final List<SubtitleTextStyle> mTextStyles;
    private final List<SubtitleAnnotationElement> mAnnotationElements;

    private SubtitleTextElement(@Nonnull final String subtitleText,
                                @Nonnull final SubtitleFormat format,
                                final long beginTimeMillis,
                                final long endTimeMillis,
                                @Nullable final String regionId,
                                @Nullable final String styleId,
                                @Nonnull final List<SubtitleTextStyle> textStyles,
                                @Nonnull final List<SubtitleAnnotationElement> annotationElements) {
        mSubtitleText = Preconditions.checkNotNull(subtitleText, "subtitleText");
        mFormat = Preconditions.checkNotNull(format, "format");
        mBeginTimeMillis = beginTimeMillis;
        mEndTimeMillis = endTimeMillis;
        mRegionId = regionId;
        mStyleId = styleId;
        mTextStyles = Preconditions.checkNotNull(textStyles, "textStyles");
        mAnnotationElements = Preconditions.checkNotNull(annotationElements, "annotationElements");
    }

    @Nonnull
    static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Compares a playback time against this cue's interval, both ends inclusive, so the sign gives
     * the cue's position relative to the time rather than an ordering between cues. With begin
     * 1000 and end 2000: time 500 gives 1 (cue lies later), 2500 gives -1 (cue lies earlier), and
     * 1000, 1500 or 2000 give 0. A null time throws NullPointerException on unboxing.
     */
    @Override
    public int compareTo(final Long time) {
        if (time < mBeginTimeMillis) {
            return 1;
        } else if (time > mEndTimeMillis) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Equality uses only begin time, end time and text; two cues that differ only in format,
     * region, style id, text styles or annotations compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubtitleTextElement)) {
            return false;
        }
        SubtitleTextElement that = (SubtitleTextElement)o;
        return (Objects.equal(mBeginTimeMillis, that.mBeginTimeMillis)
                && Objects.equal(mEndTimeMillis, that.mEndTimeMillis)
                && Objects.equal(mSubtitleText, that.mSubtitleText));
    }

    @Nonnull
    public List<SubtitleAnnotationElement> getAnnotationElements() {
        return mAnnotationElements;
    }

    public long getBeginTimeStamp() {
        return mBeginTimeMillis;
    }

    public long getEndTimeStamp() {
        return mEndTimeMillis;
    }

    public SubtitleFormat getFormat() {
        return mFormat;
    }

    @Nullable
    public String getRegionId() {
        return mRegionId;
    }

    @Nullable
    public String getStyleId() {
        return mStyleId;
    }

    @Nonnull
    public String getSubtitleText() {
        return mSubtitleText;
    }

    @Nonnull
    public List<SubtitleTextStyle> getTextStyles() {
        return mTextStyles;
    }

    /**
     * Hashes the same three fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mBeginTimeMillis, mEndTimeMillis, mSubtitleText);
    }

    static class Builder {
        /**
         * Sentinel for an unset time; because both time setters reject negative values, -1 can
         * only mean the setter was never called.
         */
        private static final long UNINITIALIZED = -1;
        private String mSubtitleText;
        private SubtitleFormat mFormat;
        private long mBeginTime = UNINITIALIZED;
        private long mEndTime = UNINITIALIZED;
        private String mRegionId;
        private String mStyleId;
        private List<SubtitleTextStyle> mTextStyles;
        private List<SubtitleAnnotationElement> mAnnotationElements;

        Builder() { }

        /**
         * Requires text, format, both times, text styles and annotation elements, while region id
         * and style id may stay null. Missing objects raise NullPointerException and unset or
         * misordered times raise IllegalStateException.
         */
        SubtitleTextElement build() {
            Preconditions.checkNotNull(mSubtitleText, "mSubtitleText");
            Preconditions.checkNotNull(mFormat, "mFormat");
            Preconditions.checkState(mBeginTime != UNINITIALIZED, "Begin time is required");
            Preconditions.checkState(mEndTime != UNINITIALIZED, "End time is required");
            // Strictly less, so an empty interval fails: begin 1000 with end 1000 throws, while
            // begin 1000 with end 1001 builds.
            Preconditions.checkState(mBeginTime < mEndTime, "Begin time %d must be less than end time %d", mBeginTime, mEndTime);
            Preconditions.checkNotNull(mTextStyles, "text styles");
            Preconditions.checkNotNull(mAnnotationElements, "Subtitle Annotations");

            return new SubtitleTextElement(mSubtitleText, mFormat, mBeginTime, mEndTime, mRegionId, mStyleId,
                    mTextStyles, mAnnotationElements);
        }

        /**
         * Must be called, even with an empty list, or build fails; the same holds for
         * setTextStyles.
         */
        Builder setAnnotationElements(@Nonnull final List<SubtitleAnnotationElement> annotationElements) {
            mAnnotationElements = annotationElements;
            return this;
        }

        Builder setBeginTime(final long beginTimeMillis) {
            // Rejecting negatives throws IllegalArgumentException here, at the setter, and keeps
            // the sentinel distinguishable from a real time.
            Preconditions.checkArgument(beginTimeMillis >= 0, "Cannot set a negative begin time");
            mBeginTime = beginTimeMillis;
            return this;
        }

        Builder setEndTime(final long endTimeMillis) {
            Preconditions.checkArgument(endTimeMillis >= 0, "Cannot set a negative end time");
            mEndTime = endTimeMillis;
            return this;
        }

        Builder setFormat(final SubtitleFormat format) {
            this.mFormat = Preconditions.checkNotNull(format, "format");
            return this;
        }

        Builder setRegionId(@Nullable final String regionId) {
            mRegionId = regionId;
            return this;
        }

        Builder setStyleId(@Nullable final String styleId) {
            mStyleId = styleId;
            return this;
        }

        Builder setSubtitleText(@Nonnull final String subtitleText) {
            mSubtitleText = Preconditions.checkNotNull(subtitleText);
            return this;
        }

        Builder setTextStyles(@Nonnull final List<SubtitleTextStyle> textStyles) {
            mTextStyles = textStyles;
            return this;
        }
    }
}
