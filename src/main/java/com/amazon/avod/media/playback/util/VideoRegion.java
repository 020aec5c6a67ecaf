/*
 * Describes a rectangle by its top and left offsets plus its width and height, with all four fixed
 * at construction. Equality and hashing compare all four fields. interpolate builds a new region
 * part of the way from this one toward another.
 */
package com.amazon.avod.media.playback.util;

public class VideoRegion {
    private final int mFromTop, mFromLeft, mWidth, mHeight;

    public VideoRegion(final int fromTop, final int fromLeft, final int width, final int height) {
        mFromTop = fromTop;
        mFromLeft = fromLeft;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Takes a linear step from from toward to, truncating the fraction toward zero. Example: from
     * 100, to 200, t 0.25 gives 125; from 0, to 3, t 0.5 gives 0 plus (int) 1.5, which is 1.
     */
    private static int interpolate(final int from, final int to, final float t) {
        return from + (int) ((to - from) * t);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // VideoRegion.
        if (o == null || getClass() != o.getClass()) return false;

        final VideoRegion that = (VideoRegion) o;

        return mFromTop == that.mFromTop && mFromLeft == that.mFromLeft && mWidth == that.mWidth && mHeight == that.mHeight;
    }

    public int getFromLeft() {
        return mFromLeft;
    }

    public int getFromTop() {
        return mFromTop;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals using the multiply-by-31 scheme, so equal
        // regions always produce equal hashes.
        int result = mFromTop;
        result = 31 * result + mFromLeft;
        result = 31 * result + mWidth;
        result = 31 * result + mHeight;
        return result;
    }

    /**
     * Interpolate the region defined by {@code from} towards {@code to}.
     * @param to where to interpolate to.
     * @param t [0.0, 1.0] parameter.
     * @return an interpolated {@code VideoRegion} based on {@code t}.
     */
    public VideoRegion interpolate(final VideoRegion to, final float t) {
        // Each field is interpolated on its own: t of 0 reproduces this region's values and t of 1
        // reproduces the values of to. A t outside [0, 1] extrapolates, since nothing clamps it.
        return new VideoRegion(
                interpolate(getFromTop(), to.getFromTop(), t),
                interpolate(getFromLeft(), to.getFromLeft(), t),
                interpolate(getWidth(), to.getWidth(), t),
                interpolate(getHeight(), to.getHeight(), t));
    }

    @Override
    public String toString() {
        return "[" +
                "from top=" + mFromTop +
                ", from left=" + mFromLeft +
                ", width=" + mWidth +
                ", height=" + mHeight +
                ']';
    }
}
