package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleRubyPosition;
import com.amazon.avod.core.subtitle.SubtitleTextAlignmentType;
import com.amazon.avod.core.subtitle.SubtitleTextCombineType;
import com.amazon.avod.core.subtitle.SubtitleTextStylingType;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Overflow;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * In a styled format (DFXP or TTML v2), a {@code style} element holds the rendering style properties which can be referred to by other
 * elements (i.e. {@code text}) via the unique {@link #getId() ID}. Multiple styles are defined by a number of style elements, each with
 * their own unique ID and set of properties.
 */
@Immutable
public abstract class SubtitleStyleElement {

    /**
     * Style read from a DFXP document, so getFormat reports DFXP. Besides font and color it
     * carries region layout: extent, origin, overflow and the two gravity values. It does not hold
     * the properties that TTML v2 adds (shear, text combine, emphasis, ruby, ruby position, text
     * alignment). Their getters return fixed "none provided" values instead.
     */
    static class StyleElementV1 extends SubtitleStyleElement {
        private final String mId;
        private final String mFontFamily;
        private final String mFontWeight;
        private final String mFontStyle;
        private final String mFontSize;
        private final String mColor;
        private final Dimension mExtent;
        private final Dimension mOrigin;
        private final Overflow mOverflow;
        private final int mTextAlignGravity;
        private final int mDisplayAlignGravity;

        /**
         * Only reached through Builder.build, which has already checked the ID. The check is
         * repeated here so that no instance can exist without an ID. Every other reference may be
         * null, and both gravities are stored as given, with 0 meaning none was provided.
         */
        private StyleElementV1(@Nonnull final String id,
                               @Nullable final String fontFamily,
                               @Nullable final String fontWeight,
                               @Nullable final String fontStyle,
                               @Nullable final String fontSize,
                               @Nullable final String color,
                               @Nullable final Dimension extent,
                               @Nullable final Dimension origin,
                               @Nullable final Overflow overflow,
                               final int textAlignGravity,
                               final int displayAlignGravity) {

            mId = Preconditions.checkNotNull(id);
            mFontFamily = fontFamily;
            mFontWeight = fontWeight;
            mFontStyle = fontStyle;
            mFontSize = fontSize;
            mColor = color;
            mExtent = extent;
            mOrigin = origin;
            mOverflow = overflow;
            mTextAlignGravity = textAlignGravity;
            mDisplayAlignGravity = displayAlignGravity;
        }

        /**
         * Compares every field, so two styles that share an ID but differ in any property are
         * unequal. The instanceof test means a V1 style never equals a V2 style, even with
         * identical font values. Keep this field list in step with hashCode and toString.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof StyleElementV1)) {
                return false;
            }
            StyleElementV1 that = (StyleElementV1)o;
            return Objects.equal(mId, that.mId)
                    && Objects.equal(mFontFamily, that.mFontFamily)
                    && Objects.equal(mFontWeight, that.mFontWeight)
                    && Objects.equal(mFontStyle, that.mFontStyle)
                    && Objects.equal(mFontSize, that.mFontSize)
                    && Objects.equal(mColor, that.mColor)
                    && Objects.equal(mExtent, that.mExtent)
                    && Objects.equal(mOrigin, that.mOrigin)
                    && Objects.equal(mOverflow, that.mOverflow)
                    && Objects.equal(mTextAlignGravity, that.mTextAlignGravity)
                    && Objects.equal(mDisplayAlignGravity, that.mDisplayAlignGravity);
        }

        @Nullable
        @Override
        public String getColor() {
            return mColor;
        }

        @Override
        public int getDisplayAlignGravity() {
            return mDisplayAlignGravity;
        }

        @Nullable
        @Override
        public Dimension getExtent() {
            return mExtent;
        }

        @Nullable
        @Override
        public String getFontFamily() {
            return mFontFamily;
        }

        /**
         * DFXP styles carry no shear, so this is always null, the value the base contract gives
         * when none was provided.
         */
        @Override
        public String getFontShear() {
            return null;
        }

        @Nullable
        @Override
        public String getFontSize() {
            return mFontSize;
        }

        @Nullable
        @Override
        public String getFontStyle() {
            return mFontStyle;
        }

        @Nullable
        @Override
        public String getFontWeight() {
            return mFontWeight;
        }

        @Nonnull
        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.DFXP;
        }

        @Nonnull
        @Override
        public String getId() {
            return mId;
        }

        @Nullable
        @Override
        public Dimension getOrigin() {
            return mOrigin;
        }

        @Nullable
        @Override
        public Overflow getOverflow() {
            return mOverflow;
        }

        /**
         * Ruby, ruby position, text alignment and text combine are never set for DFXP styles.
         * UNRECOGNIZED is the contract's "none provided" value, so callers can read both formats
         * the same way without a format check.
         */
        @Override
        public SubtitleTextStylingType getRuby() {
            return SubtitleTextStylingType.UNRECOGNIZED;
        }

        @Override
        public SubtitleRubyPosition getRubyPosition() {
            return SubtitleRubyPosition.UNRECOGNIZED;
        }

        @Override
        public SubtitleTextAlignmentType getTextAlign() {
            return SubtitleTextAlignmentType.UNRECOGNIZED;
        }

        @Override
        public int getTextAlignGravity() {
            return mTextAlignGravity;
        }

        @Override
        public SubtitleTextCombineType getTextCombine() {
            return SubtitleTextCombineType.UNRECOGNIZED;
        }

        /**
         * DFXP styles carry no emphasis, so this is always null, meaning not specified.
         */
        @Override
        public String getTextEmphasis() {
            return null;
        }

        /**
         * Hashes exactly the fields that equals compares, so equal styles always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor,
                    mExtent, mOrigin, mOverflow, mTextAlignGravity, mDisplayAlignGravity);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("id", mId)
                    .add("fontFamily", mFontFamily)
                    .add("fontWeight", mFontWeight)
                    .add("fontStyle", mFontStyle)
                    .add("fontSize", mFontSize)
                    .add("color", mColor)
                    .add("extent", mExtent)
                    .add("origin", mOrigin)
                    .add("overflow", mOverflow)
                    .add("textAlignGravity", mTextAlignGravity)
                    .add("displayAlignGravity", mDisplayAlignGravity)
                    .toString();
        }

        @Nonnull
        static StyleElementV1.Builder newBuilder() {
            return new StyleElementV1.Builder();
        }

        /**
         * Unset strings and objects stay null and unset gravities stay 0, which are the getters'
         * "none provided" values. Each setter returns this for chaining. The builder may be
         * reused, and each build makes a new element from its current values.
         */
        static class Builder {
            private String mId;
            private String mFontFamily;
            private String mFontWeight;
            private String mFontStyle;
            private String mFontSize;
            private String mColor;
            private Dimension mExtent;
            private Dimension mOrigin;
            private Overflow mOverflow;
            private int mTextAlignGravity;
            private int mDisplayAlignGravity;

            Builder() { }

            StyleElementV1 build() {
                // setId may never have been called, so fail here with a named message before
                // reaching the constructor.
                Preconditions.checkNotNull(mId, "mId");
                return new StyleElementV1(mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor,
                        mExtent, mOrigin, mOverflow, mTextAlignGravity, mDisplayAlignGravity);
            }

            Builder setColor(@Nullable final String color) {
                mColor = color;
                return this;
            }

            Builder setDisplayAlignGravity(final int displayAlignGravity) {
                mDisplayAlignGravity = displayAlignGravity;
                return this;
            }

            Builder setExtent(@Nullable final Dimension extent) {
                mExtent = extent;
                return this;
            }

            Builder setFontFamily(@Nullable final String fontFamily) {
                mFontFamily = fontFamily;
                return this;
            }

            Builder setFontSize(@Nullable final String fontSize) {
                mFontSize = fontSize;
                return this;
            }

            Builder setFontStyle(@Nullable final String fontStyle) {
                mFontStyle = fontStyle;
                return this;
            }

            Builder setFontWeight(@Nullable final String fontWeight) {
                mFontWeight = fontWeight;
                return this;
            }

            Builder setId(@Nonnull final String id) {
                // Rejects null at the call site, so the failure points at the caller rather than
                // at a later build.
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

            Builder setTextAlignGravity(final int textAlignGravity) {
                mTextAlignGravity = textAlignGravity;
                return this;
            }
        }
    }

    /**
     * Style read from a TTML v2 document, so getFormat reports TTMLv2. It adds shear, text
     * combine, emphasis, ruby, ruby position and text alignment. It holds no region layout:
     * extent, origin and overflow are always null, and both gravities are always 0.
     */
    static class StyleElementV2 extends SubtitleStyleElement {
        private final String mId;
        private final String mFontFamily;
        private final String mFontWeight;
        private final String mFontStyle;
        private final String mFontSize;
        private final String mColor;
        private final String mFontShear;
        private final SubtitleTextCombineType mTextCombine;
        private final String mTextEmphasis;
        private final SubtitleTextStylingType mRuby;
        private final SubtitleRubyPosition mRubyPosition;
        private final SubtitleTextAlignmentType mTextAlignment;

        /**
         * Only the ID is required. The four enum values arrive already resolved by the builder's
         * findMatch calls, so this constructor never sees raw attribute text.
         */
        private StyleElementV2(@Nonnull final String id,
                               @Nullable final String fontFamily,
                               @Nullable final String fontWeight,
                               @Nullable final String fontStyle,
                               @Nullable final String fontSize,
                               @Nullable final String color,
                               @Nullable final String fontShear,
                               @Nullable final SubtitleTextCombineType textCombine,
                               @Nullable final String textEmphasis,
                               @Nullable final SubtitleTextStylingType ruby,
                               @Nullable final SubtitleRubyPosition rubyPosition,
                               @Nullable final SubtitleTextAlignmentType textAlignment) {

            mId = Preconditions.checkNotNull(id);
            mFontFamily = fontFamily;
            mFontWeight = fontWeight;
            mFontStyle = fontStyle;
            mFontSize = fontSize;
            mColor = color;
            mFontShear = fontShear;
            mTextCombine = textCombine;
            mTextEmphasis = textEmphasis;
            mRuby = ruby;
            mRubyPosition = rubyPosition;
            mTextAlignment = textAlignment;
        }

        /**
         * Compares every field, including the resolved enums, so two styles sharing an ID but
         * differing in any property are unequal. A V2 style never equals a V1 style. Keep this
         * list in step with hashCode and toString.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof StyleElementV2)) {
                return false;
            }
            StyleElementV2 that = (StyleElementV2)o;
            return Objects.equal(mId, that.mId)
                    && Objects.equal(mFontFamily, that.mFontFamily)
                    && Objects.equal(mFontWeight, that.mFontWeight)
                    && Objects.equal(mFontStyle, that.mFontStyle)
                    && Objects.equal(mFontSize, that.mFontSize)
                    && Objects.equal(mColor, that.mColor)
                    && Objects.equal(mFontShear, that.mFontShear)
                    && Objects.equal(mTextCombine, that.mTextCombine)
                    && Objects.equal(mTextEmphasis, that.mTextEmphasis)
                    && Objects.equal(mRuby, that.mRuby)
                    && Objects.equal(mRubyPosition, that.mRubyPosition)
                    && Objects.equal(mTextAlignment, that.mTextAlignment);
        }

        @Nullable
        @Override
        public String getColor() {
            return mColor;
        }

        /**
         * This format gives horizontal alignment through getTextAlign rather than gravity. Both
         * gravity getters therefore return the "none provided" value 0.
         */
        @Override
        public int getDisplayAlignGravity() {
            return 0;
        }

        /**
         * Region geometry is not kept for this format. Extent, origin and overflow all report
         * null, meaning none was provided.
         */
        @Nullable
        @Override
        public Dimension getExtent() {
            return null;
        }

        @Nullable
        @Override
        public String getFontFamily() {
            return mFontFamily;
        }

        @Override
        public String getFontShear() {
            return mFontShear;
        }

        @Nullable
        @Override
        public String getFontSize() {
            return mFontSize;
        }

        @Nullable
        @Override
        public String getFontStyle() {
            return mFontStyle;
        }

        @Nullable
        @Override
        public String getFontWeight() {
            return mFontWeight;
        }

        @Nonnull
        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.TTMLv2;
        }

        @Nonnull
        @Override
        public String getId() {
            return mId;
        }

        @Nullable
        @Override
        public Dimension getOrigin() {
            return null;
        }

        @Nullable
        @Override
        public Overflow getOverflow() {
            return null;
        }

        @Override
        public SubtitleTextStylingType getRuby() {
            return mRuby;
        }

        @Override
        public SubtitleRubyPosition getRubyPosition() {
            return mRubyPosition;
        }

        @Override
        public SubtitleTextAlignmentType getTextAlign() {
            return mTextAlignment;
        }

        @Override
        public int getTextAlignGravity() {
            return 0;
        }

        @Override
        public SubtitleTextCombineType getTextCombine() {
            return mTextCombine;
        }

        @Override
        public String getTextEmphasis() {
            return mTextEmphasis;
        }

        /**
         * Hashes exactly the fields that equals compares, so equal styles always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor,
                    mFontShear, mTextCombine, mTextEmphasis, mRuby, mRubyPosition, mTextAlignment);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("id", mId)
                    .add("fontFamily", mFontFamily)
                    .add("fontWeight", mFontWeight)
                    .add("fontStyle", mFontStyle)
                    .add("fontSize", mFontSize)
                    .add("color", mColor)
                    .add("fontShear", mFontShear)
                    .add("textCombine", mTextCombine)
                    .add("textEmphasis", mTextEmphasis)
                    .add("ruby", mRuby)
                    .add("rubyPosition", mRubyPosition)
                    .add("textAlignment", mTextAlignment)
                    .toString();
        }

        @Nonnull
        static StyleElementV2.Builder newBuilder() {
            return new StyleElementV2.Builder();
        }

        /**
         * Unset values stay null. The enum setters take raw attribute text and resolve it with
         * findMatch. As a result, the stored enum, not the original string, is what equals,
         * hashCode and toString see.
         */
        static class Builder {
            private String mId;
            private String mFontFamily;
            private String mFontWeight;
            private String mFontStyle;
            private String mFontSize;
            private String mColor;
            private String mFontShear;
            private SubtitleTextCombineType mTextCombine;
            private String mTextEmphasis;
            private SubtitleTextStylingType mRuby;
            private SubtitleRubyPosition mRubyPosition;
            private SubtitleTextAlignmentType mTextAlignment;

            Builder() { }

            StyleElementV2 build() {
                // setId may never have been called, so fail here with a named message before
                // reaching the constructor.
                Preconditions.checkNotNull(mId, "mId");
                return new StyleElementV2(mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor,
                        mFontShear, mTextCombine, mTextEmphasis, mRuby, mRubyPosition, mTextAlignment);
            }

            Builder setColor(@Nullable final String color) {
                mColor = color;
                return this;
            }

            Builder setFontFamily(@Nullable final String fontFamily) {
                mFontFamily = fontFamily;
                return this;
            }

            Builder setFontShear(@Nullable final String fontShear) {
                mFontShear = fontShear;
                return this;
            }

            Builder setFontSize(@Nullable final String fontSize) {
                mFontSize = fontSize;
                return this;
            }

            Builder setFontStyle(@Nullable final String fontStyle) {
                mFontStyle = fontStyle;
                return this;
            }

            Builder setFontWeight(@Nullable final String fontWeight) {
                mFontWeight = fontWeight;
                return this;
            }

            Builder setId(@Nonnull final String id) {
                mId = Preconditions.checkNotNull(id);
                return this;
            }

            /**
             * The raw attribute string is resolved once here, so the built element stores only the
             * matched enum.
             */
            Builder setRuby(@Nullable String value) {
                mRuby = SubtitleTextStylingType.findMatch(value);
                return this;
            }

            Builder setRubyPosition(@Nullable String value) {
                mRubyPosition = SubtitleRubyPosition.findMatch(value);
                return this;
            }

            Builder setTextAlignment(@Nullable String value) {
                mTextAlignment = SubtitleTextAlignmentType.findMatch(value);
                return this;
            }

            Builder setTextCombine(@Nullable String value) {
                mTextCombine = SubtitleTextCombineType.findMatch(value);
                return this;
            }

            Builder setTextEmphasis(@Nullable final String textEmphasis) {
                mTextEmphasis = textEmphasis;
                return this;
            }
        }
    }

    /**
     * Specifies the color of the text.
     *
     * @return the color of the text (e.g. {@code #FFDA95}) or {@code null} if none was provided.
     */
    @Nullable
    public abstract String getColor();

    /**
     * Identifies how to align the text vertically within the {@code tt:region} element.
     *
     * @return a gravity value, or {@code 0} if none was provided.
     */
    public abstract int getDisplayAlignGravity();

    /**
     * Defines the height and width of the region in which text will be drawn.
     *
     * @return the width and height values of a region or {@code null} if none was provided.
     */
    @Nullable
    public abstract Dimension getExtent();

    /**
     * Specifies a font family name to attempt to render the text with.
     *
     * @return a font family name (e.g. {@code arial}) or {@code null} if none was provided.
     */
    @Nullable
    public abstract String getFontFamily();

    /**
     * Specifies the angle of rotation, in degrees, applied to each character in the text to shear it about the current text baseline.
     *
     * @return The angle of rotation in degrees.  Returns {@code null} if no angle of rotation was provided.
     */
    @Nullable
    public abstract String getFontShear();

    /**
     * A relative size or absolute size of the text.
     *
     * @return the size of the text or {@code null} if none was provided.
     */
    @Nullable
    public abstract String getFontSize();

    /**
     * Specifies a specific font style to attempt to render the text with.
     *
     * @return a font style (e.g. {@code italic}) or {@code null} if none was provided
     */
    @Nullable
    public abstract String getFontStyle();

    /**
     * Specifies a specific font weight to attempt to render the text with.
     *
     * @return a font weight (e.g. {@code bold}) or {@code null} if none was provided
     */
    @Nullable
    public abstract String getFontWeight();

    /**
     * Provides information on which subtitle format was used to retrieve this style element.
     *
     * @return the {@code SubtitleFormat} of this style element.
     */
    @Nonnull
    public abstract SubtitleFormat getFormat();

    /**
     * Provides a unique identifier for each style element. Individual {@code text} elements may reference this ID in order to apply specific
     * rendering styling to themselves.
     *
     * @return the unique identifier.
     */
    @Nonnull
    public abstract String getId();

    /**
     * Defines the location of the region in which text will be drawn.
     *
     * @return the location of the region or {@code null} if none was provided.
     */
    @Nullable
    public abstract Dimension getOrigin();

    /**
     * Defines the behavior of text that appears outside of the region window.
     *
     * @return behavior for whether text appears outside of a defined window or is hidden, or {@code null} if none was provided.
     */
    @Nullable
    public abstract Overflow getOverflow();

    /**
     * Identifies how the ruby text should be drawn with respect to the parent base text.
     *
     * @return @{@link SubtitleTextStylingType}, or {@link SubtitleTextStylingType#UNRECOGNIZED} if none was provided.
     */
    @Nonnull
    public abstract SubtitleTextStylingType getRuby();

    /**
     * Identifies the location of the ruby text with respect to the parent base text.
     *
     * @return @{@link SubtitleRubyPosition}, or {@link SubtitleRubyPosition#UNRECOGNIZED} if none was provided.
     */
    @Nonnull
    public abstract SubtitleRubyPosition getRubyPosition();

    /**
     * Identifies how to align the text horizontally.
     *
     * @return @{@link SubtitleTextAlignmentType}, or {@link SubtitleTextAlignmentType#UNRECOGNIZED} if none was provided.
     */
    @Nullable
    public abstract SubtitleTextAlignmentType getTextAlign();

    /**
     * Identifies the horizontal alignment for the subtitle text.
     *
     * @return a gravity value, or {@code 0} if none was provided.
     */
    public abstract int getTextAlignGravity();

    /**
     * Identifies how multiple characters in the same direction may be laid out within a line.
     *
     * @return @{@link SubtitleTextCombineType}, or {@link SubtitleTextCombineType#UNRECOGNIZED} if none was provided.
     */
    @Nullable
    public abstract SubtitleTextCombineType getTextCombine();

    /**
     * Specifies details about the display style for glyphs by using a small symbol displayed next to each glyph.
     *
     * @return The style of text emphasis, or {@code null} if not specified.
     */
    @Nullable
    public abstract String getTextEmphasis();

}
