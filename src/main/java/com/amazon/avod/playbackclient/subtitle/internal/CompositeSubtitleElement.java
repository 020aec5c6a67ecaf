package com.amazon.avod.playbackclient.subtitle.internal;

import android.view.Gravity;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Overflow;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a composition of 3 object:
 * <li> {@link SubtitleTextElement}
 * <li> {@link SubtitleStyleElement}
 * <li> {@link SubtitleRegionElement}
 *
 * This class also implements a chain of responsibility of resolving the type of region/style that is
 * used to display the subtitle.
 */
public class CompositeSubtitleElement {
    /**
     * A shared empty element with no region or style. Equality is by value, so any ("", null,
     * null) element equals it.
     */
    public static final CompositeSubtitleElement NO_CAPTION = new CompositeSubtitleElement("", null, null);

    private final String mText;
    private final SubtitleRegionElement mRegion;
    private final SubtitleStyleElement mStyle;

    public CompositeSubtitleElement(@Nonnull final String text,
                                    @Nullable final SubtitleRegionElement region,
                                    @Nullable final SubtitleStyleElement style) {
        // Text must be non-null. Region and style may each be null, and every getter below handles
        // that.
        mText = Preconditions.checkNotNull(text);
        mRegion = region;
        mStyle = style;
    }

    /**
     * Returns the DisplayAlign gravity based on the subtitle format that it received from
     * the backend and its associated metadata attributes.
     */
    private int getDisplayAlignGravity() {
        // TOP is used when there is no region, or when a non-TTMLv2 region has no style. TTMLv2
        // takes the region's value; other formats take the style's.
        int displayAlignGravity = Gravity.TOP;

        if (mRegion != null) {
            // Determine which gravity to use based on Format
            if (mRegion.getFormat() == SubtitleFormat.TTMLv2) {
                displayAlignGravity = mRegion.getDisplayAlignGravity();
            } else if (mStyle != null) {
                displayAlignGravity = mStyle.getDisplayAlignGravity();
            }
        }

        return displayAlignGravity;
    }

    /**
     * Returns the TextAlign gravity based on the subtitle format that it received from
     * the backend and its associated metadata attributes.
     */
    private int getTextAlignGravity() {
        // Same lookup as display alignment, with CENTER_HORIZONTAL as the default.
        int textAlignGravity = Gravity.CENTER_HORIZONTAL;

        if (mRegion != null) {
            // Determine which gravity to use based on Format
            if (mRegion.getFormat() == SubtitleFormat.TTMLv2) {
                textAlignGravity = mRegion.getTextAlignGravity();
            } else if (mStyle != null) {
                textAlignGravity = mStyle.getTextAlignGravity();
            }
        }

        return textAlignGravity;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof CompositeSubtitleElement)) {
            return false;
        }

        final CompositeSubtitleElement comp = (CompositeSubtitleElement) object;
        // Value equality over text, region and style. hashCode uses the same three fields.
        return Objects.equal(mText, comp.mText) && Objects.equal(mRegion, comp.mRegion) && Objects.equal(mStyle, comp.mStyle);
    }

    /**
     * Returns a Dimension object that contains the extent parameter that should be used to paint the
     * subtitle. Depending on the format and availability of the Region and Style metadata there is a CoR
     * (chain of responsibility) that will determine which object to use for the extent parameter.
     */
    @Nonnull
    public Dimension getExtent() {

        // DFXP takes extent from the style, other formats from the region. A missing region, a
        // missing DFXP style, a null extent or AUTO all fall through to the default. Note this
        // switches on DFXP, while gravity and overflow switch on TTMLv2.
        Dimension extent = null;
        boolean useDefault = false;

        if (mRegion != null) {
            // Determine which extent to use based on Format
            if (mRegion.getFormat() == SubtitleFormat.DFXP) {
                // Use the SubtitleStyle tag for DFXP
                if (mStyle != null) {
                    extent = mStyle.getExtent();
                }
            } else {
                // Use the case for all other formats - TTMLv2 (Region) and WebVTT (no style)
                extent = mRegion.getExtent();
            }
        } else {
            useDefault = true;
        }

        // CoR: Handle a missing or AUTO extent
        if (extent == null || extent.equals(Dimension.AUTO)) {
            // Handle the case where the <a> metadata is unavailable or <b> positioning metadata is set
            // to AUTO
            useDefault = true;
        }

        if (useDefault) {
            extent = SubtitleAttribute.Defaults.EXTENT;
        }

        return extent;
    }

    /**
     * Returns a gravity constant that contains both the TextAlign and DisplayAlign gravity. This method simply
     * combines the results from the {@link #getDisplayAlignGravity} and {@link #getTextAlignGravity} method.
     */
    public int getGravity() {
        // Android's vertical and horizontal gravity bits are distinct, so OR-ing keeps both. With
        // no region the result is TOP | CENTER_HORIZONTAL.
        int gravity = 0;

        final int displayAlignGravity = getDisplayAlignGravity();
        final int textAlignGravity = getTextAlignGravity();

        gravity |= displayAlignGravity;
        gravity |= textAlignGravity;

        return gravity;
    }

    /**
     * Returns a Dimension object that contains the origin parameter that should be used to paint the
     * subtitle. Depending on the format and availability of the Region and Style metadata there is a CoR
     * (chain of responsibility) that will determine which object to use for the origin parameter.
     */
    @Nonnull
    public Dimension getOrigin() {

        // Same fallback chain as getExtent: style for DFXP, region otherwise, and the default on
        // null, AUTO or no region.
        Dimension origin = null;
        boolean useDefault = false;

        if (mRegion != null) {
            if (mRegion.getFormat() == SubtitleFormat.DFXP) {
                // Use case for DFXP
                if (mStyle != null) {
                    origin = mStyle.getOrigin();
                }
            } else {
                origin = mRegion.getOrigin();
            }
        } else {
            useDefault = true;
        }

        // CoR: Handle a missing or AUTO origin
        if (origin == null || origin.equals(Dimension.AUTO)) {
            // Handle the case where the <a> metadata is unavailable or <b> positioning metadata is set
            // to AUTO
            useDefault = true;
        }

        if (useDefault) {
            origin = SubtitleAttribute.Defaults.ORIGIN;
        }

        return origin;
    }

    /**
     * Returns the overflow attribute: the region's for TTMLv2 subtitles, otherwise the style's
     * where available, or null if neither applies.
     */
    public @Nullable Overflow getOverflow() {
        // Returns null when there is no region, or when a non-TTMLv2 region has no style. Unlike
        // extent and origin, no default is supplied.
        Overflow overflow = null;

        if (mRegion != null) {
            if (mRegion.getFormat() == SubtitleFormat.TTMLv2) {
                overflow = mRegion.getOverflow();
            } else if (mStyle != null) {
                overflow = mStyle.getOverflow();
            }
        }

        return overflow;
    }

    /**
     * Returns the text attribute.
     */
    @Nonnull
    public String getText() {
        return mText;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mText, mRegion, mStyle);
    }

    /**
     * Determines whether the media text that this object contains is Vertical (Top to Bottom) or not,
     * as reported by its region.
     */
    public boolean isVertical() {
        // Without a region the text is treated as horizontal.
        return mRegion != null ? mRegion.isVertical() : false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this) //
                .add("text", mText) //
                .add("region", mRegion) //
                .add("style", mStyle) //
                .toString();
    }
}
