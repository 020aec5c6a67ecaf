package com.amazon.avod.media.playback.util;

/**
 * Where a video should be placed in its view, as constraints that {@link VideoRegionBuilder}
 * turns into a {@link VideoRegion}. Unset (null) constraints leave the choice to the builder; the
 * region is centered on both axes by default.
 */
public class VideoRegionRules {
    VideoRegionBuilder.HorizontalAlign mHorizontalAlign = VideoRegionBuilder.HorizontalAlign.CENTER;
    VideoRegionBuilder.VerticalAlign mVerticalAlign = VideoRegionBuilder.VerticalAlign.CENTER;
    Integer mWidth = null;
    Float mWidthPercent = null;
    Integer mHeight = null;
    Float mHeightPercent = null;
    Integer mTop = null;
    Float mTopPercent = null;
    Integer mBottom = null;
    Float mBottomPercent = null;
    Integer mLeft = null;
    Float mLeftPercent = null;
    Integer mRight = null;
    Float mRightPercent = null;

    /**
     * Sets the left edge, in pixels.
     */
    public VideoRegionRules left(final int left) {
        mLeft = left;
        return this;
    }

    /**
     * Sets the top edge, in pixels.
     */
    public VideoRegionRules top(final int top) {
        mTop = top;
        return this;
    }
}
