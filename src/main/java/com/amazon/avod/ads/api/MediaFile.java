package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a potential rendition for a {@link CreativeLinear}.
 */
public class MediaFile {

    /**
     * Sorts by ascending bitrate, and a null MediaFile sorts before any non-null one.
     */
    private static final Comparator<MediaFile> COMPARE_BY_BITRATE = new Comparator<MediaFile>() {
        @Override
        public int compare(final MediaFile mediaFile1, final MediaFile mediaFile2) {
            if ((mediaFile1 == null) && (mediaFile2 == null)) {
                return 0;
            } else if (mediaFile1 == null) {
                return -1;
            } else if (mediaFile2 == null) {
                return 1;
            } else {
                // A null bitrate sorts before any non-null bitrate.
                final Integer bitrate1 = mediaFile1.getBitrateKbps();
                final Integer bitrate2 = mediaFile2.getBitrateKbps();
                if ((bitrate1 == null) || (bitrate2 == null)) {
                    return (bitrate1 == null ? 0 : 1) - (bitrate2 == null ? 0 : 1);
                }
                return bitrate1.compareTo(bitrate2);
            }
        }
    };

    /**
     * Every getter reads from this wrapped object on each call; no values are copied into this
     * class.
     */
    private final VastMediaFile mInnerMediaFile;

    /**
     * Creates a {@code MediaFile} from the {@code VastMediaFile}.
     *
     * @param mediaFile the {@code VastMediaFile} to be converted
     */
    public MediaFile(final VastMediaFile mediaFile) {
        this.mInnerMediaFile = Preconditions.checkNotNull(mediaFile);
    }

    /**
     * Gets a comparator for comparing two {@code MediaFile}s by their bitrates.
     *
     * @return a comparator for comparing two {@code MediaFile}s by their bitrates
     */
    public static Comparator<MediaFile> getBitrateComparator() {
        // Returns one shared comparator that keeps no state, so it can be reused freely.
        return COMPARE_BY_BITRATE;
    }

    /**
     * Gets the bitrate of the file in kbps.
     *
     * @return the bitrate of the file in kbps; may be {@code null}
     */
    public @Nullable Integer getBitrateKbps() {
        return mInnerMediaFile.getBitrate();
    }

    /**
     * Gets the codec of the file; may be {@code null}.
     *
     * @return the codec of the file; may be {@code null}
     */
    public @Nullable String getCodec() {
        return mInnerMediaFile.getCodec();
    }

    /**
     * Gets the {@code DeliveryType} for this {@code MediaFile}.
     *
     * @return the {@code DeliveryType} for this {@code MediaFile}
     */
    public @Nonnull VastMediaFile.DeliveryType getDeliveryType() {
        return mInnerMediaFile.getDeliveryType();
    }

    /**
     * Gets the height of the file.
     *
     * @return the height of the file
     */
    public @Nonnull int getHeight() {
        return mInnerMediaFile.getHeight();
    }

    /**
     * Gets the max bitrate of the file in kbps.
     *
     * @return the max bitrate of the file in kbps; may be {@code null}
     */
    public @Nullable Integer getMaxBitrateKbps() {
        return mInnerMediaFile.getMaxBitrate();
    }

    /**
     * Gets the mime type of the file.
     *
     * @return the mime type of the file
     */
    public @Nonnull String getMimeType() {
        return mInnerMediaFile.getMimeType();
    }

    /**
     * Gets the minimum bitrate of the file in kbps.
     *
     * @return the minimum bitrate of the file in kbps; may be {@code null}
     */
    public @Nullable Integer getMinBitrateKbps() {
        return mInnerMediaFile.getMinBitrate();
    }

    /**
     * Gets the {@code URI} of the resource for this {@code MediaFile}.
     *
     * @return the {@code URI} of the resource for this {@code MediaFile}
     */
    public @Nonnull URI getUri() {
        return mInnerMediaFile.getUri();
    }

    /**
     * Gets the width of the file.
     *
     * @return the width of the file
     */
    public @Nonnull int getWidth() {
        return mInnerMediaFile.getWidth();
    }

    /**
     * Returns whether this {@code MediaFile} is scalable.
     *
     * @return whether this {@code MediaFile} is scalable; may be {@code null}
     */
    public @Nullable Boolean isScalable() {
        return mInnerMediaFile.isScalable();
    }

    /**
     * Returns whether this {@code MediaFile} should maintain aspect ratio.
     *
     * @return whether this {@code MediaFile} should maintain aspect ratio; may be {@code null}
     */
    public @Nullable Boolean shouldMaintainAspectRatio() {
        return mInnerMediaFile.shouldMaintainAspectRatio();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("URI", getUri())
                .add("Codec", getCodec())
                .add("Width", getWidth())
                .add("Height", getHeight())
                .add("Scalable", isScalable())
                .toString();
    }
}
