package com.amazon.avod.media;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Holds the display dimension information about the stream
 *
 */
@Immutable
public class VideoResolution {
    /**
     * This is used only when the given ratio equals ASPECT_RATIO_UNAVAILABLE exactly. Any other
     * value, including 0 or another negative, is used as given.
     */
    private static final double DEFAULT_ASPECT_RATIO = 16.0 / 9.0;
    public static final double ASPECT_RATIO_UNAVAILABLE = -1.0;
    /**
     * This is the tolerance used to spot the -1 value in getStorageAspectRatioAdjustedHeight.
     */
    private static final Double DELTA = 0.01;

    /**
     * Note: Add new definitions in increasing order.
     */
    public enum ResolutionBand implements MetricParameter {
        /**
         * Represents an unknown resolution.
         */
        UNKNOWN(Integer.MIN_VALUE, Integer.MIN_VALUE),
        /**
         * Represents resolutions below SD.
         */
        SUB_SD(0, 0),

        /**
         * Represents {@code >= 640 x 480} (however not {@code >= 1280 x 720}).
         */
        SD(640, 480),

        /**
         * Represents {@code >= 1280x720} (however not {@code >= 1920x1080})
         */
        HD(1280, 720),

        /**
         * Represents {@code >= 1920x1080} (however not {@code >= 3840*2160})
         */
        HD_1080P(1920, 1080),

        /**
         * Represents {@code >= 3840*2160}
         */
        ULTRA_HD(3840, 2160);

        /**
         * Meeting either threshold puts a size in this band or above. UNKNOWN uses
         * Integer.MIN_VALUE, so every size satisfies it. SUB_SD uses 0, so every non-negative size
         * does.
         */
        private final int mMinWidth;
        private final int mMinHeight;

        private ResolutionBand(final int minWidth, final int minHeight) {
            mMinWidth = minWidth;
            mMinHeight = minHeight;
        }

        /**
         * Checks if this ResolutionType does not exceed the given dimensions.
         */
        public boolean doesNotExceed(final int width, final int height) {
            // Each band's upper limit is the next band's threshold, written out by hand. A new
            // band needs its own case here, and its neighbour's case must change too. UNKNOWN
            // never fits any size.
            switch(this) {
                case SUB_SD:
                    return !SD.satisfiesOrExceeds(width, height);
                case SD:
                    return !HD.satisfiesOrExceeds(width, height);
                case HD:
                    return !HD_1080P.satisfiesOrExceeds(width, height);
                case HD_1080P:
                    return !ULTRA_HD.satisfiesOrExceeds(width, height);
                case ULTRA_HD:
                    return true;
                case UNKNOWN:
                default:
                    return false;
            }
        }

        /**
         * Returns the minimum height required to satisfy this {@link ResolutionBand}.
         */
        public int getMinHeight() {
            return mMinHeight;
        }

        /**
         * Returns the minimum width required to satisfy this {@link ResolutionBand}.
         */
        public int getMinWidth() {
            return mMinWidth;
        }

        /**
         * Checks if this type is satisfied or exceeded by the given dimensions, i.e. if either the
         * width or the height reaches its minimum.
         */
        public boolean satisfiesOrExceeds(final int width, final int height) {
            // Either dimension is enough: 1280x100 satisfies HD, and so does 100x720.
            return width >= mMinWidth || height >= mMinHeight;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return name();
        }
    }

    private final int mWidth;
    private final int mHeight;
    private final double mAspectRatio;

    /**
     * Creates an object capturing information about the stream resolution
     * @param width width of the stream
     * @param height height of the stream
     */
    public VideoResolution(@Nonnegative final int width, @Nonnegative final int height) {
        // The aspect ratio is stored as the ASPECT_RATIO_UNAVAILABLE value.
        this(width, height, ASPECT_RATIO_UNAVAILABLE);
    }

    /**
     * Creates an object capturing information about the stream resolution
     * @param width width of the stream
     * @param height height of the stream
     * @param aspectRatio aspect ratio of the stream
     */
    public VideoResolution(@Nonnegative final int width, @Nonnegative final int height, final double aspectRatio) {
        // Negative sizes are rejected, but the aspect ratio is not checked.
        Preconditions.checkArgument(width >= 0, "width must be non-negative!");
        Preconditions.checkArgument(height >= 0, "height must be non-negative!");
        mWidth = width;
        mHeight = height;
        mAspectRatio = aspectRatio;
    }

    /**
     * For (AspectRatio == -1) we'll fall back to 16:9 to determine the ResolutionBand.
     *
     * @throws IllegalArgumentException if width is 0
     *
     * @return
     *      {@link ResolutionBand#ULTRA_HD} if the resolution is 3840 x 2160 or greater
     *      {@link ResolutionBand#HD_1080P} if the resolution is 1920 x 1080 or greater
     *      {@link ResolutionBand#HD} if the resolution is 1280 x 720 or greater
     *      {@link ResolutionBand#SD} if the resolution is 640 x 480 or greater
     *      {@link ResolutionBand#SUB_SD} if the resolution is less than 640 x 480
     *      {@link ResolutionBand#UNKNOWN} otherwise
     */
    @Nonnull
    public static ResolutionBand getResolutionBand(final int width, final int height, final double aspectRatio) {
        // This keeps the height/width division below from dividing by zero.
        Preconditions.checkArgument(width != 0, "width should not be 0");

        // The result is the display aspect over the pixel aspect. At 1 or more the width is
        // stretched, otherwise the height is scaled. For example, 720x480 at 16:9 gives about
        // 1.185, a stretched width of about 853, and so SD.
        final double ratio = ((double) height / (double) width) *
                (aspectRatio == ASPECT_RATIO_UNAVAILABLE ? DEFAULT_ASPECT_RATIO : aspectRatio);

        int stretchedWidth = width;
        int stretchedHeight = height;

        if (ratio >= 1.0) {
            stretchedWidth = (int) (width * ratio);
        } else {
            // Only the height shrinks here, and the unchanged width still counts. So 1920x1080 at
            // aspect 1.0 keeps width 1920 and stays HD_1080P.
            stretchedHeight = (int) (height * ratio);
        }

        // Bands are tested lowest first, and the first threshold not met decides the result.
        if (!isSDOrHigher(stretchedWidth, stretchedHeight)) {
            return ResolutionBand.SUB_SD;
        }

        if (!isHDOrHigher(stretchedWidth, stretchedHeight)) {
            return ResolutionBand.SD;
        }

        if (!isHD1080pOrHigher(stretchedWidth, stretchedHeight)) {
            return ResolutionBand.HD;
        }

        if (!isUltraHDOrHigher(stretchedWidth, stretchedHeight)) {
            return ResolutionBand.HD_1080P;
        }

        if (isUltraHDOrHigher(stretchedWidth, stretchedHeight)) {
            return ResolutionBand.ULTRA_HD;
        }

        return ResolutionBand.UNKNOWN;
    }

    private static boolean isHD1080pOrHigher(final int width, final int height) {
        return ResolutionBand.HD_1080P.satisfiesOrExceeds(width, height);
    }

    private static boolean isHDOrHigher(final int width, final int height) {
        return ResolutionBand.HD.satisfiesOrExceeds(width, height);
    }

    private static boolean isSDOrHigher(final int width, final int height) {
        return ResolutionBand.SD.satisfiesOrExceeds(width, height);
    }

    private static boolean isUltraHDOrHigher(final int width, final int height) {
        return ResolutionBand.ULTRA_HD.satisfiesOrExceeds(width, height);
    }

    @Override
    public boolean equals(final Object object) {
        // The aspect ratio is ignored, so the same width and height with different aspect ratios
        // are equal. hashCode matches this.
        if (null != object && object instanceof VideoResolution) {
            final VideoResolution other = (VideoResolution)object;
            return Objects.equal(this.getWidth(), other.getWidth()) &&
                    Objects.equal(this.getHeight(), other.getHeight());
        }
        return false;
    }

    /**
     * @return aspect ratio
     */
    public double getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * @return height value
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @see #getResolutionBand(int, int, double)
     */
    public ResolutionBand getResolutionBand() {
        //avoid messing with aspect ratio etc
        if(!isSDOrHigher()) return ResolutionBand.SUB_SD;
        if(!isHDOrHigher()) return ResolutionBand.SD;
        if(!isHD1080pOrHigher()) return ResolutionBand.HD;
        if(!isUltraHDOrHigher()) return ResolutionBand.HD_1080P;

        // This uses the stored pixels only, with no aspect stretching, and never returns UNKNOWN.
        return ResolutionBand.ULTRA_HD;
    }

    /**
     * @return the height derived from the width and the aspect ratio if a positive aspect ratio is
     *         available, otherwise the stored height.
     */
    public int getStorageAspectRatioAdjustedHeight() {
        // For example, width 1920 at aspect ratio 1.6 gives 1200, truncated by the cast. Zero,
        // negative or the -1 value fall back to the stored height.
        return mAspectRatio > 0 && (Math.abs(mAspectRatio + 1) > DELTA) ? (int) (mWidth / mAspectRatio) : mHeight;
    }

    /**
     * @return width value
     */
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int hashCode() {
        // This is built from width and height only, to stay consistent with equals.
        return Objects.hashCode(getWidth(), getHeight());
    }

    /**
     * @deprecated Use {@link #getResolutionBand()} {@code == } {@link ResolutionBand#HD}.
     */
    @Deprecated
    public boolean isHD() {
        return getResolutionBand() == ResolutionBand.HD;
    }

    /**
     * @deprecated Use {@link #getResolutionBand()} {@code == } {@link ResolutionBand#HD_1080P}.
     */
    @Deprecated
    public boolean isHD1080p() {
        return getResolutionBand() == ResolutionBand.HD_1080P;
    }

    /**
     * Check if this resolution is at least a full HD resolution (1080p).
     *
     * @return True if the actual resolution is a full HD resolution (1080p) otherwise false.
     */
    public boolean isHD1080pOrHigher() {
        return isHD1080pOrHigher(mWidth, mHeight);
    }

    /**
     * Check if this resolution is at least an HD resolution (720p).
     *
     * @return True if the actual resolution is an HD resolution (720p) otherwise false.
     */
    public boolean isHDOrHigher() {
        return isHDOrHigher(mWidth, mHeight);
    }

    /**
     * @deprecated Use {@link #getResolutionBand()} {@code == } {@link ResolutionBand#SD}.
     */
    @Deprecated
    public boolean isSD() {
        return getResolutionBand() == ResolutionBand.SD;
    }

    /**
     * Check if this resolution is at least an SD resolution.
     *
     * @return True if the actual resolution is an SD resolution otherwise false.
     */
    public boolean isSDOrHigher() {
        return isSDOrHigher(mWidth, mHeight);
    }

    /**
     * @deprecated Use {@link #getResolutionBand()} {@code == } {@link ResolutionBand#SUB_SD}.
     */
    @Deprecated
    public boolean isSubSD() {
        return getResolutionBand() == ResolutionBand.SUB_SD;
    }

    /**
     * @deprecated Use {@link #getResolutionBand()} {@code == } {@link ResolutionBand#ULTRA_HD}.
     */
    @Deprecated
    public boolean isUltraHD() {
        return getResolutionBand() == ResolutionBand.ULTRA_HD;
    }

    /**
     * Check if this resolution is at least a 4K Ultra HD resolution.
     *
     * @return True if the actual resolution is a 4K Ultra HD resolution otherwise false.
     */
    public boolean isUltraHDOrHigher() {
        return isUltraHDOrHigher(mWidth, mHeight);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("Height", getHeight())
            .add("Width", getWidth())
            .add("AspectRatio", getAspectRatio())
            .add("StorageAspectRatioAdjustedHeight", getStorageAspectRatioAdjustedHeight())
            .toString();
    }
}
