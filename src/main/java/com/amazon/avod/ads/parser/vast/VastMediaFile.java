package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link VastLinear} contains a list of {@code MediaFiles} to choose from. Each element
 * of {@code MediaFiles} is a physical version of the actual ad video, transcoded into various
 * formats.
 * <p>
 *     For simplicity, in our implementation we omit the "CDATA" section of the {@code MediaFile}
 *     element, as we expect the resource pointed to by {@link #mUri} to be a video.
 * </p>
 */
public class VastMediaFile {

    /**
     * Constant names are lower case. Enum.valueOf is case-sensitive, so any lookup by name must
     * use these exact spellings.
     */
    public enum DeliveryType {
        streaming,
        progressive
    }

    /** Id value is defined by the Ad Server */
    private final String mId;
    private final DeliveryType mDeliveryType;
    private final String mMimeType;
    /**
     * Bitrates are kept as given. Nothing checks that they are positive or that min <= bitrate <=
     * max.
     */
    private final Integer mBitrate;
    private final Integer mMinBitrate;
    private final Integer mMaxBitrate;
    /**
     * Width and height are primitives, unlike the other numeric fields, so they are always
     * present. The constructor rejects negative values but allows zero.
     */
    private final int mWidth;
    private final int mHeight;
    private final Boolean mScalable;
    private final Boolean mMaintainAspectRatio;
    private final String mApiFramework;
    private final String mCodec;
    /**
     * URI of the media file or its wrapper. There may be multiple {@link VastMediaFile} elements with different URIs.
     */
    @Nonnull
    private final URI mUri;

    public VastMediaFile(@Nullable final String id, @Nonnull final DeliveryType deliveryType, @Nonnull final String mimeType,
                         @Nullable final Integer bitrate, @Nullable final Integer minBitrate,
                         @Nullable final Integer maxBitrate, final int width, final int height,
                         @Nullable final Boolean scalable, @Nullable final Boolean maintainAspectRatio,
                         @Nullable final String apiFramework, @Nullable final String codec,
                         @Nonnull final URI uri) {
        // Throws IllegalArgumentException if either dimension is negative, before any field is
        // set.
        Preconditions.checkArgument(width >= 0 && height >= 0);

        this.mId = id;
        // Delivery type, MIME type and URI are the only required objects. A null fails with
        // NullPointerException whose message is the parameter name.
        this.mDeliveryType = Preconditions.checkNotNull(deliveryType, "deliveryType");
        this.mMimeType = Preconditions.checkNotNull(mimeType, "mimeType");
        this.mBitrate = bitrate;
        this.mMinBitrate = minBitrate;
        this.mMaxBitrate = maxBitrate;
        this.mWidth = width;
        this.mHeight = height;
        this.mScalable = scalable;
        this.mMaintainAspectRatio = maintainAspectRatio;
        this.mApiFramework = apiFramework;
        this.mCodec = codec;
        this.mUri = Preconditions.checkNotNull(uri, "uri");
    }

    @Nullable
    public String getApiFramework() {
        return mApiFramework;
    }

    @Nullable
    public Integer getBitrate() {
        return mBitrate;
    }

    @Nullable
    public String getCodec() {
        return mCodec;
    }

    @Nonnull
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    public int getHeight() {
        return mHeight;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    @Nullable
    public Integer getMaxBitrate() {
        return mMaxBitrate;
    }

    @Nonnull
    public String getMimeType() {
        return mMimeType;
    }

    @Nullable
    public Integer getMinBitrate() {
        return mMinBitrate;
    }

    @Nonnull
    public URI getUri() {
        return mUri;
    }

    public int getWidth() {
        return mWidth;
    }

    @Nullable
    public Boolean isScalable() {
        return mScalable;
    }

    @Nullable
    public Boolean shouldMaintainAspectRatio() {
        return mMaintainAspectRatio;
    }


}
