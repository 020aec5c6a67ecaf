package com.amazon.avod.media.playback.util;

/**
 * A builder class for converting {@link VideoRegionRules} to {@link VideoRegion}s.
 */
public class VideoRegionBuilder {

    public enum VerticalAlign {
        TOP,
        CENTER,
        BOTTOM
    }

    public enum HorizontalAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Defaults center the region on both axes. A null size or offset means unset. Where both an
     * absolute and a percent value are set, build() uses the absolute one.
     */
    private VideoRegionBuilder.HorizontalAlign mHorizontalAlign = VideoRegionBuilder.HorizontalAlign.CENTER;
    private VideoRegionBuilder.VerticalAlign mVerticalAlign = VideoRegionBuilder.VerticalAlign.CENTER;
    private Integer mWidth = null;
    private Float mWidthPercent = null;
    private Integer mHeight = null;
    private Float mHeightPercent = null;
    private Integer mTop = null;
    private Float mTopPercent = null;
    private Integer mBottom = null;
    private Float mBottomPercent = null;
    private Integer mLeft = null;
    private Float mLeftPercent = null;
    private Integer mRight = null;
    private Float mRightPercent = null;
    
    /**
     * Copies every field of the rules, including nulls, so a builder made from rules starts with
     * the same absolute or percent choice for each field.
     */
    public static VideoRegionBuilder fromVideoRegionRules(final VideoRegionRules input) {
        final VideoRegionBuilder returnValue = new VideoRegionBuilder();
        returnValue.mHorizontalAlign = input.mHorizontalAlign;
        returnValue.mVerticalAlign = input.mVerticalAlign;
        returnValue.mWidth = input.mWidth;
        returnValue.mWidthPercent = input.mWidthPercent;
        returnValue.mHeight = input.mHeight;
        returnValue.mHeightPercent = input.mHeightPercent;
        returnValue.mTop = input.mTop;
        returnValue.mTopPercent = input.mTopPercent;
        returnValue.mBottom = input.mBottom;
        returnValue.mBottomPercent = input.mBottomPercent;
        returnValue.mLeft = input.mLeft;
        returnValue.mLeftPercent = input.mLeftPercent;
        returnValue.mRight = input.mRight;
        returnValue.mRightPercent = input.mRightPercent;
        return returnValue;
    }

    /**
     * Given the aspectRatio of the video region and the view width and height,
     * constructs a {@link VideoRegion}.
     *
     * @param aspectRatio the aspect ratio the video region is fitted to,
     *                    e.g. 16:9.
     *
     * @param viewWidth the width in px of the canvas in which the video will display
     * @param viewHeight the height in px of the canvas in which the video will display
     * @return a {@link VideoRegion}
     */
    public VideoRegion build(final float aspectRatio, final int viewWidth, final int viewHeight) {
        // (1) Move top/bottom/left/right, either from absolute or margins from absolute or percents.
        // Then we normalize to 4 integer constraints: top, left, width, height.
        // (2) Fit the AR given width or height limit.
        // (3) Position inside our window.
        // (4) Assign new top, left, width, height.
        //---------------
        // Normalize to 4 integer constraints: top, left, width, height.
        int rt = mTop != null ? mTop : 
            mTopPercent != null ? (int)(viewHeight * mTopPercent / 100) : 0;
        // Each margin is its absolute value, else a percent of the full view dimension truncated
        // toward zero, else 0. For example, 10 percent of a 1080 px view height gives 108.
        final int rb = mBottom != null ? mBottom : 
            mBottomPercent != null ? (int)(viewHeight * mBottomPercent / 100) : 0;
        int rl = mLeft != null ? mLeft :
            mLeftPercent != null ? (int)(viewWidth * mLeftPercent / 100) : 0;
        final int rr = mRight != null ? mRight : 
            mRightPercent != null ? (int)(viewWidth * mRightPercent / 100) : 0;
        // This is the area left inside the margins. It goes negative when the margins add up to
        // more than the view.
        final int ww = viewWidth - rl - rr;
        final int wh = viewHeight - rt - rb;
        // (1) If not supplied, Infer the width and height we're trying to get vs. the window size.
        // The smallest constraint of width or height. Keep as big as possible.
        int vw = mWidth != null ? mWidth : mWidthPercent != null ? (int) (viewWidth * mWidthPercent / 100) : ww;
        // An unset width or height defaults to the whole margin area. Percents here are of the
        // full view, not of the margin area, so the clamp below can still cut them.
        int vh = mHeight != null ? mHeight : mHeightPercent != null ? (int) (viewHeight * mHeightPercent / 100) : wh;
        // Clamp width and height to the area available.
        vw = Math.min(vw, ww);
        vh = Math.min(vh, wh);
        // A negative area clamps to 0. A zero height then makes the ratio Infinity or NaN, and
        // either branch below yields a 0 by 0 region.
        vw = Math.max(vw, 0);
        vh = Math.max(vh, 0);
        // (2) Now fit in our aspect ratio.
        final boolean fitbyw = (vw / (float)vh) > aspectRatio;
        if (fitbyw) vw = (int)(vh * aspectRatio);
        else vh = (int)(vw / aspectRatio);
        // (3) Adjust offsets based on alignment.
        switch (mHorizontalAlign) {
            case LEFT:
                // Already set.
                break;
            case CENTER:
                // Splits the slack between the margins evenly, and integer division drops any odd
                // pixel. For a 1920 view with no margins and a width of 1440, the left offset
                // becomes 240.
                rl += (viewWidth - vw - rr - rl) / 2;
                break;
            case RIGHT:
                // Places the region against the right margin. The left margin plays no part in
                // this.
                rl = viewWidth - vw - rr;
                break;
            default:
                // Already set.
                break;
        }
        switch (mVerticalAlign) {
            case TOP:
                // Already set.
                break;
            case CENTER:
                // Same split as the horizontal case, using the top and bottom margins.
                rt += (viewHeight - vh - rb - rt) / 2;
                break;
            case BOTTOM:
                rt = viewHeight - vh - rb;
                break;
            default:
                // Already set.
                break;
        }
        // (4) Yay, let's finalize our created values.
        return new VideoRegion(rt, rl, vw, vh);
    }

    /**
     * Each setter clears its absolute or percent counterpart, so only the last form set for an
     * edge or dimension is kept.
     */
    public VideoRegionBuilder bottom(final int bottom) {
        this.mBottom = bottom;
        this.mBottomPercent = null;
        return this;
    }

    public VideoRegionBuilder bottomPercent(final float percent) {
        this.mBottomPercent = percent;
        this.mBottom = null;
        return this;
    }

    public VideoRegionBuilder height(final int height) {
        this.mHeight = height;
        this.mHeightPercent = null;
        return this;
    }

    public VideoRegionBuilder heightPercent(final float percent) {
        this.mHeightPercent = percent;
        this.mHeight = null;
        return this;
    }

    public VideoRegionBuilder horizontalAlign(final VideoRegionBuilder.HorizontalAlign horizontalAlign) {
        this.mHorizontalAlign = horizontalAlign;
        return this;
    }

    public VideoRegionBuilder left(final int left) {
        this.mLeft = left;
        this.mLeftPercent = null;
        return this;
    }

    public VideoRegionBuilder leftPercent(final float percent) {
        this.mLeftPercent = percent;
        this.mLeft = null;
        return this;
    }

    public VideoRegionBuilder right(final int right) {
        this.mRight = right;
        this.mRightPercent = null;
        return this;
    }

    public VideoRegionBuilder rightPercent(final float percent) {
        this.mRightPercent = percent;
        this.mRight = null;
        return this;
    }

    public VideoRegionBuilder top(final int top) {
        this.mTop = top;
        this.mTopPercent = null;
        return this;
    }

    public VideoRegionBuilder topPercent(final float percent) {
        this.mTopPercent = percent;
        this.mTop = null;
        return this;
    }

    public VideoRegionBuilder verticalAlign(final VideoRegionBuilder.VerticalAlign verticalAlign) {
        this.mVerticalAlign = verticalAlign;
        return this;
    }

    public VideoRegionBuilder width(final int width) {
        this.mWidth = width;
        this.mWidthPercent = null;
        return this;
    }

    public VideoRegionBuilder widthPercent(final float percent) {
        this.mWidthPercent = percent;
        this.mWidth = null;
        return this;
    }
}
