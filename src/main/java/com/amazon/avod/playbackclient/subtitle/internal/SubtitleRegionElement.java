/*
 * SubtitleRegionElement gives callers one read-only view of a subtitle region, whichever of two
 * formats it came from. RegionElementV1 (DFXP) holds only an id and a style id, and answers every
 * layout query with null, Gravity.NO_GRAVITY or false. RegionElementV2 (TTMLv2) holds the layout
 * attributes and has no style id. Each subclass is created through its nested Builder, whose
 * build() checks the required fields before calling the private constructor. Code can query any
 * region through this base type and use getFormat() to tell the two apart.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import android.view.Gravity;

import com.amazon.avod.core.subtitle.SubtitleDisplayAlignment;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleRegionWritingMode;
import com.amazon.avod.core.subtitle.SubtitleTextAlignmentType;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Overflow;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Wraps information about the subtitle regions from both V1 and V2, hiding as many of the differences as possible.
 */
@Immutable
public abstract class SubtitleRegionElement {

    /**
     * Android Gravity flags for display alignment: V1 always returns Gravity.NO_GRAVITY, and V2
     * returns the value given to its builder, which is 0 (NO_GRAVITY) if the setter was never
     * called.
     */
    public abstract int getDisplayAlignGravity();
    @Nullable
    public abstract SubtitleDisplayAlignment getDisplayAlignment();
    /**
     * Extent and origin are null for every V1 region, and for a V2 region whose builder never
     * received them, so callers must handle null.
     */
    @Nullable
    public abstract Dimension getExtent();
    @Nonnull
    public abstract SubtitleFormat getFormat();
    /**
     * Non-null in both subclasses, because both constructors and both builders reject a null id.
     */
    @Nonnull
    public abstract String getId();
    @Nullable
    public abstract Dimension getOrigin();
    @Nullable
    public abstract Overflow getOverflow();
    @Nullable
    public abstract String getPosition();
    /**
     * Only V1 supplies a style id; V2 always returns null here.
     */
    @Nullable
    public abstract String getStyleId();
    public abstract int getTextAlignGravity();
    @Nullable
    public abstract SubtitleTextAlignmentType getTextAlignment();
    @Nullable
    public abstract SubtitleRegionWritingMode getWriteMode();
    /**
     * True only for a V2 region whose writing mode is one of the top-to-bottom modes; V1 is never
     * vertical.
     */
    public abstract boolean isVertical();

    /**
     * The subtitle region element for V1 dfxp
     */
    @Immutable
    static class RegionElementV1 extends SubtitleRegionElement {
        /**
         * Both fields are required and non-null once constructed; they are the only state a V1
         * region carries.
         */
        private final String mId;
        private final String mStyleId;

        /**
         * Private, so instances come from Builder.build(); a null argument throws
         * NullPointerException naming the parameter.
         */
        private RegionElementV1(@Nonnull final String id, @Nonnull final String styleId) {
            super();
            mId = Preconditions.checkNotNull(id, "id");
            mStyleId = Preconditions.checkNotNull(styleId, "styleId");
        }

        @Nonnull
        static Builder newBuilder() { return new Builder(); }

        /**
         * Identity is the id plus the style id; the instanceof check means a V1 region never
         * equals a V2 region, even with the same id.
         */
        @Override
        public boolean equals(final Object rhs) {
            if (this == rhs) {
                return true;
            }
            if (!(rhs instanceof RegionElementV1)) {
                return false;
            }

            final RegionElementV1 other = (RegionElementV1) rhs;
            return Objects.equal(mId, other.mId) &&
                    Objects.equal(mStyleId, other.mStyleId);
        }

        /**
         * DFXP regions carry no layout data, so this and the following getters return fixed empty
         * values instead of reading fields.
         */
        @Override
        public int getDisplayAlignGravity() { return Gravity.NO_GRAVITY; }
        @Nullable
        @Override
        public SubtitleDisplayAlignment getDisplayAlignment() { return null; }
        @Nullable
        @Override
        public Dimension getExtent() { return null; }
        @Nonnull
        @Override
        public SubtitleFormat getFormat() { return SubtitleFormat.DFXP; }
        @Nonnull
        @Override
        public String getId() { return mId; }
        @Nullable
        @Override
        public Dimension getOrigin() { return null; }
        @Nullable
        @Override
        public Overflow getOverflow() { return null; }
        @Nullable
        @Override
        public String getPosition() { return null; }
        @Nonnull
        @Override
        public String getStyleId() { return mStyleId; }

        @Override
        public int getTextAlignGravity() { return Gravity.NO_GRAVITY; }

        @Nullable
        @Override
        public SubtitleTextAlignmentType getTextAlignment() { return null; }
        @Nullable
        @Override
        public SubtitleRegionWritingMode getWriteMode() { return null; }

        /**
         * Hashes the same two fields that equals compares, so equal V1 regions always share a hash
         * code.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(
                    mId,
                    mStyleId);
        }

        @Override
        public boolean isVertical() {
            return false;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("id", mId)
                    .add("styleId", mStyleId)
                    .toString();
        }

        /**
         * Mutable, single-use assembler for V1 regions; both setters must be called before
         * build().
         */
        static class Builder {
            private String mId;
            private String mStyleId;

            /**
             * The fields start as null and are only filled by the setters, so these checks make
             * build() throw NullPointerException if either setter was skipped.
             */
            SubtitleRegionElement build() {
                Preconditions.checkNotNull(mId, "mId");
                Preconditions.checkNotNull(mStyleId, "mStyleId");

                return new RegionElementV1(mId, mStyleId);
            }

            Builder setId(@Nonnull final String id) {
                mId = Preconditions.checkNotNull(id, "id");
                return this;
            }

            Builder setStyleId(@Nonnull final String styleId) {
                mStyleId = Preconditions.checkNotNull(styleId, "styleId");
                return this;
            }
        }
    }

    /**
     * The subtitle region element for V2 ttml
     */
    @Immutable
    static class RegionElementV2 extends SubtitleRegionElement {
        /**
         * Only mId is required; every other reference field may be null, and the two gravity ints
         * hold Android Gravity flags.
         */
        private final String mId;
        private final Dimension mExtent;
        private final Dimension mOrigin;
        private final Overflow mOverflow;
        private final int mTextAlignGravity;
        private final int mDisplayAlignGravity;
        private final SubtitleDisplayAlignment mDisplayAlignment;
        private final String mPosition;
        private final SubtitleRegionWritingMode mWriteMode;
        private final SubtitleTextAlignmentType mTextAlignment;

        private RegionElementV2(
                @Nonnull final String id,
                @Nullable final Dimension extent,
                @Nullable final Dimension origin,
                @Nullable final Overflow overflow,
                final int textAlignGravity,
                final int displayAlignGravity,
                @Nullable final SubtitleDisplayAlignment displayAlignment,
                @Nullable final String position,
                @Nullable final SubtitleRegionWritingMode writeMode,
                @Nullable final SubtitleTextAlignmentType textAlignment) {
            super();
            // Unlike V1, this check passes no message, so a failure here reports no field name.
            mId = Preconditions.checkNotNull(id);
            mExtent = extent;
            mOrigin = origin;
            mOverflow = overflow;
            mTextAlignGravity = textAlignGravity;
            mDisplayAlignGravity = displayAlignGravity;
            mDisplayAlignment = displayAlignment;
            mPosition = position;
            mWriteMode = writeMode;
            mTextAlignment = textAlignment;
        }

        @Nonnull
        static Builder newBuilder() { return new Builder(); }

        /**
         * Compares all ten fields; the gravity ints are boxed by Objects.equal, which still
         * compares them by value.
         */
        @Override
        public boolean equals(final Object rhs) {
            if (this == rhs) {
                return true;
            }
            if (!(rhs instanceof RegionElementV2)) {
                return false;
            }

            final RegionElementV2 other = (RegionElementV2) rhs;

            return Objects.equal(mId, other.mId) &&
                    Objects.equal(mExtent, other.mExtent) &&
                    Objects.equal(mOrigin, other.mOrigin) &&
                    Objects.equal(mOverflow, other.mOverflow) &&
                    Objects.equal(mTextAlignGravity, other.mTextAlignGravity) &&
                    Objects.equal(mDisplayAlignGravity, other.mDisplayAlignGravity) &&
                    Objects.equal(mDisplayAlignment, other.mDisplayAlignment) &&
                    Objects.equal(mPosition, other.mPosition) &&
                    Objects.equal(mWriteMode, other.mWriteMode) &&
                    Objects.equal(mTextAlignment, other.mTextAlignment);
        }

        @Override
        public int getDisplayAlignGravity() { return mDisplayAlignGravity; }
        @Nullable
        @Override
        public SubtitleDisplayAlignment getDisplayAlignment() { return mDisplayAlignment; }
        @Nullable
        @Override
        public Dimension getExtent() { return mExtent; }
        @Nonnull
        @Override
        public SubtitleFormat getFormat() { return SubtitleFormat.TTMLv2; }
        @Nonnull
        @Override
        public String getId() { return mId; }
        @Nullable
        @Override
        public Dimension getOrigin() { return mOrigin; }
        @Nullable
        @Override
        public Overflow getOverflow() { return mOverflow; }
        @Nullable
        @Override
        public String getPosition() { return mPosition; }
        /**
         * TTMLv2 regions carry no style id, so this is always null for V2.
         */
        @Nullable
        @Override
        public String getStyleId() { return null; }

        @Override
        public int getTextAlignGravity() { return mTextAlignGravity; }

        @Nullable
        @Override
        public SubtitleTextAlignmentType getTextAlignment() { return mTextAlignment; }
        @Nullable
        @Override
        public SubtitleRegionWritingMode getWriteMode() { return mWriteMode; }

        /**
         * Hashes only six of the ten fields that equals compares; equal regions still get equal
         * hashes, but regions differing only in alignment, position or writing mode will collide.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(
                    mId,
                    mExtent,
                    mOrigin,
                    mOverflow,
                    mTextAlignGravity,
                    mDisplayAlignGravity);
        }

        @Override
        public boolean isVertical() {
            // A missing writing mode is treated as horizontal; for example, writeMode == null
            // returns false, while TBRL returns true.
            if (mWriteMode != null) {
                switch (mWriteMode) {
                    case TB:
                    case TBLR:
                    case TBRL:
                        return true;
                    // Any writing mode other than the three top-to-bottom ones falls through to
                    // false.
                    default:
                        break;
                }
            }

            return false;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("id", mId)
                    .add("extent", mExtent)
                    .add("origin", mOrigin)
                    .add("overflow", mOverflow)
                    .add("textAlignGravity", mTextAlignGravity)
                    .add("displayAlignGravity", mDisplayAlignGravity)
                    .add("displayAlignment", mDisplayAlignment)
                    .add("position", mPosition)
                    .add("writeMode", mWriteMode)
                    .add("textAlignment", mTextAlignment)
                    .toString();
        }

        /**
         * Mutable assembler for V2 regions. The gravity ints default to 0 and the references
         * default to null when no setter is called.
         */
        static class Builder {
            private int mDisplayAlignGravity;
            private SubtitleDisplayAlignment mDisplayAlignment;
            private Dimension mExtent;
            private String mId;
            private Dimension mOrigin;
            private Overflow mOverflow;
            private String mPosition;
            private int mTextAlignGravity;
            private SubtitleTextAlignmentType mTextAlignment;
            private SubtitleRegionWritingMode mWriteMode;

            /**
             * Only the id is required; every other field is passed through as it stands, including
             * nulls and zero gravities.
             */
            SubtitleRegionElement build() {
                Preconditions.checkNotNull(mId, "mId");

                return new RegionElementV2(mId, mExtent, mOrigin, mOverflow, mTextAlignGravity, mDisplayAlignGravity,
                        mDisplayAlignment, mPosition, mWriteMode, mTextAlignment);
            }

            /**
             * Stores the raw gravity flags unchanged; the caller is responsible for converting the
             * TTML attribute to Android Gravity values.
             */
            Builder setDisplayAlignGravity(final int gravity) {
                mDisplayAlignGravity = gravity;
                return this;
            }

            /**
             * Takes the raw attribute string and stores whatever
             * SubtitleDisplayAlignment.findMatch returns for it, so string-to-enum mapping stays
             * in that enum.
             */
            Builder setDisplayAlignment(final String value) {
                mDisplayAlignment = SubtitleDisplayAlignment.findMatch(value);
                return this;
            }

            Builder setExtent(@Nullable final Dimension extent) {
                mExtent = extent;
                return this;
            }

            /**
             * Rejects null right away, so a bad id fails here instead of later in build().
             */
            Builder setId(@Nonnull final String id) {
                mId = Preconditions.checkNotNull(id);
                return this;
            }

            Builder setOrigin(@Nullable final Dimension origin) {
                mOrigin = origin;
                return this;
            }

            Builder setOverflow(@Nullable final Overflow overflow) {
                mOverflow = overflow;
                return this;
            }

            /**
             * Stores the position string as given, with no parsing or validation.
             */
            Builder setPosition(final String position) {
                mPosition = position;
                return this;
            }

            Builder setTextAlignGravity(final int gravity) {
                mTextAlignGravity = gravity;
                return this;
            }

            /**
             * Like setDisplayAlignment, converts the raw text-alignment string through
             * SubtitleTextAlignmentType.findMatch before storing it.
             */
            Builder setTextAlignment(final String value) {
                mTextAlignment = SubtitleTextAlignmentType.findMatch(value);
                return this;
            }

            /**
             * The value stored here is what isVertical() later switches on, after conversion
             * through SubtitleRegionWritingMode.findMatch.
             */
            Builder setWriteMode(final String value) {
                mWriteMode = SubtitleRegionWritingMode.findMatch(value);
                return this;
            }
        }
    }
}
