package com.amazon.avod.playbackclient.trickplay;

import android.annotation.TargetApi;

import com.amazon.avod.playbackclient.trickplay.download.TrickplayManifest;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The index used to map timecodes -> trickplay image.
 */
@TargetApi(9)
public class TrickplayIndex {

    /**
     * Sorted by timecode, so floorEntry can find the image at or before a time.
     */
    @Nonnull
    private final NavigableMap<Long, TrickplayImage> mTimecodeToTrickplayImageMap;

    @Nonnull
    private final TrickplayManifest mRawManifest;

    @Nonnull
    private final ImageSizeSpec mImageSizeSpec;

    /**
     * Constructor of {@link TrickplayIndex}.
     *
     * @param manifestData {@link TrickplayManifest} to be used in constructing this {@link TrickplayIndex}
     */
    public TrickplayIndex(@Nonnull final TrickplayManifest manifestData) {
        mRawManifest = Preconditions.checkNotNull(manifestData);
        // An invalid manifest throws IllegalArgumentException before any entries are read.
        Preconditions.checkArgument(manifestData.isValid());

        mTimecodeToTrickplayImageMap = Maps.newTreeMap();
        // The source is a map, so each timecode appears at most once here.
        for (final Map.Entry<Long, String> entry : manifestData.getTimecodeToFilepathMap().entrySet()) {
            final Long timecode = entry.getKey();
            final String filepath = entry.getValue();

            // Negative timecodes are skipped because TrickplayImage rejects them. Without this
            // check, one bad entry would make the whole constructor throw.
            if (timecode < 0) {
                DLog.warnf(
                    "Trickplay manifest had unnecessary entry in the manifest. Timecode = %s, File = %s",
                    timecode,
                    DLog.maskString(filepath));
                continue;
            }

            // A null filepath throws NullPointerException in TrickplayImage and aborts
            // construction.
            mTimecodeToTrickplayImageMap.put(timecode, new TrickplayImage(timecode, entry.getValue()));
        }

        // Width and height are kept as given; values of 0 or below count as unspecified.
        mImageSizeSpec = new ImageSizeSpec(
            manifestData.getImageWidth(),
            manifestData.getImageHeight());
    }

    /**
     * Returns the trickplay image whose timecode is closest to, but less than or equal to,
     * the specified timecode. Returns null if no such image can be found.
     */
    @Nullable
    public TrickplayImage findClosestImage(final long timecodeMillis) {
        // With images at 0, 10000 and 20000, a query of 15000 returns the 10000 image. A query
        // below the smallest timecode, or an empty index, gives null.
        @Nullable
        final Map.Entry<Long, TrickplayImage> result =
                        mTimecodeToTrickplayImageMap.floorEntry(timecodeMillis);
        return result != null ? result.getValue() : null;
    }

    /**
     * Returns the dimensions (possibly unspecified) of the images represented by this {@link TrickplayIndex}.
     */
    @Nonnull
    public ImageSizeSpec getImageDimensions() {
        return mImageSizeSpec;
    }

    /**
     * Returns the filepath of the trickplay image to display at
     * the given timecode. Returns null if no such filepath exists.
     */
    @Nullable
    public String getImageFileForTimecode(final long timecodeMillis) {
        final TrickplayImage image = findClosestImage(timecodeMillis);
        // Null whenever findClosestImage finds no image.
        return image != null ? image.getImageFilepath() : null;
    }

    /**
     * Returns the underlying manifest data.
     */
    @Nonnull
    public TrickplayManifest getRawManifest() {
        return mRawManifest;
    }

    /**
     * Immutable holder for information on the size dimensions provided in the
     * TrickplayManifest. A {@link #NOT_SPECIFIED} value can be provided for neither,
     * either, or both dimension values making up the image dimensions, so the contract
     * of this object includes checking each dimension for {@code 0 <= dimensionValue} as well
     * as checking that neither value is unexpectedly unspecified.
     */
    public static class ImageSizeSpec {
        /**
         * Magic value used if one or more of the dimensions were not provided in the TrickplayManifest.
         */
        public static final int NOT_SPECIFIED = 0;

        private final int mWidth;
        private final int mHeight;
        /**
         * Fields never change, so the hash is computed once in the constructor.
         */
        private final int mHashCode;

        /**
         * Default constructor. This will construct an {@link ImageSizeSpec} with both
         * dimensions unspecified.
         */
        private ImageSizeSpec() {
            this(NOT_SPECIFIED, NOT_SPECIFIED);
        }

        /**
         * Constructs a new {@link ImageSizeSpec} from the given dimensions.
         *
         * @param width value of the desired width in pixels.
         * @param height value of the desired height of the image in pixels.
         */
        public ImageSizeSpec(final int width, final int height) {
            mWidth = width;
            mHeight = height;
            mHashCode = Arrays.hashCode(new int[]{mWidth, mHeight});
        }

        @Override
        public boolean equals(final Object rhs) {
            if (rhs == this) {
                return true;
            }
            // Requires the exact same class, so a subclass instance never equals a plain
            // ImageSizeSpec.
            if (rhs == null || rhs.getClass() != getClass()) {
                return false;
            }
            final ImageSizeSpec rhsDimensions = (ImageSizeSpec)rhs;

            return this.mWidth == rhsDimensions.mWidth && this.mHeight == rhsDimensions.mHeight;
        }

        /**
         * Returns the height of this {@link ImageSizeSpec}.
         */
        public int getHeight() {
            return mHeight;
        }

        /**
         * Returns the width of this ImageSizeSpec.
         */
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        /**
         * @return {@code true} if the value corresponding to the height in this
         * {@link ImageSizeSpec} has been specified; {@code false} otherwise.
         */
        public boolean isHeightSpecified() {
            // Any value of 0 or below counts as unspecified, not only NOT_SPECIFIED.
            return mHeight > NOT_SPECIFIED;
        }

        /**
         * @return {@code true} if both dimensions of this {@link ImageSizeSpec}
         * have been specified; {@code false} otherwise.
         */
        public boolean isSpecified() {
            // False if either dimension is 0 or negative.
            return isWidthSpecified() && isHeightSpecified();
        }

        /**
         * @return {@code true} if the value corresponding to the width in this
         * {@link ImageSizeSpec} has been specified; {@code false} otherwise.
         */
        public boolean isWidthSpecified() {
            return mWidth > NOT_SPECIFIED;
        }

        @Override
        public String toString() {
            // Prints "?" only for negative values, so an unspecified 0 still prints, as in
            // "320x0".
            return String.format("%sx%s",
                    mWidth >= 0 ? String.valueOf(mWidth) : "?",
                    mHeight >= 0 ? String.valueOf(mHeight) : "?");
        }
    }

    /**
     * Contains pathing information to a specific trickplay image as defined by the timecode.
     */
    @Immutable
    public static class TrickplayImage {
        private final long mTimecodeMillis;
        private final String mFilepath;

        /**
         * Constructs a TrickplayImage for the given timecode at the following location.
         *
         * @param timecodeMillis time (in milliseconds) since the beginning of playback. This value must be >= 0.
         * @param filepath the relative location of the trickplay image.
         */
        public TrickplayImage(final long timecodeMillis, @Nonnull final String filepath) {
            // A negative timecode throws IllegalArgumentException, which is why the index skips
            // such entries.
            Preconditions.checkArgument(
                        timecodeMillis >= 0,
                        "Timecode cannot be negative. Received %d",
                        timecodeMillis);
            mTimecodeMillis = timecodeMillis;
            // A null filepath throws NullPointerException, so getImageFilepath never returns null.
            mFilepath = Preconditions.checkNotNull(filepath);
        }

        /**
         * Returns the filepath of this trickplay image.
         */
        @Nonnull
        public String getImageFilepath() {
            return mFilepath;
        }

        /**
         * Returns the timecode (in milliseconds) of this trickplay image.
         */
        public long getTimecodeMillis() {
            return mTimecodeMillis;
        }
    }
}
