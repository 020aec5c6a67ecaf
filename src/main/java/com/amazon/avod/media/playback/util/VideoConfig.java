package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Video configuration.
 */
@Immutable
public class VideoConfig extends CodecConfig {
    private final VideoResolution mInitialVideoResolution;
    private final VideoResolution mMaxVideoResolution;
    private final SampleCodecData mSampleCodecData;
    private final boolean mIsHdrEnabled;
    private final boolean mIsDynamic;
    private final double mDisplayAspectRatio;
    private final float mMaxFrameRate;

    /**
     * Constructs a {@link VideoConfig} instance based on the setup data.
     *
     * @param fourCC codec of the video samples.
     * @param initialVideoResolution initial video resolution used during playback.
     * @param maxVideoResolution the maximum resolution that may be used during playback.
     * @param sampleCodecData {@link SampleCodecData} instance for the video samples.
     * @param isHdrEnabled video content contains high dynamic range video.
     * @param isDynamic video is part of dynamic stream or fixed stream.
     * @param displayAspectRatio display aspect ratio of the video.
     */
    public VideoConfig(@Nonnull final String fourCC, @Nonnull final VideoResolution initialVideoResolution,
                       @Nonnull final VideoResolution maxVideoResolution, @Nullable final SampleCodecData sampleCodecData,
                       final boolean isHdrEnabled, final boolean isDynamic, final double displayAspectRatio) {
        // Delegates with a maxFrameRate of 0.0f, so getMaxFrameRate returns 0 for instances built
        // this way.
        this(fourCC, initialVideoResolution, maxVideoResolution, sampleCodecData, isHdrEnabled, isDynamic, displayAspectRatio, 0.0f);
    }

    /**
     * Only fourCC and the two resolutions are validated, and sampleCodecData may be null.
     * displayAspectRatio and maxFrameRate are stored as given, including zero, negative or NaN,
     * and the initial resolution is not checked against the maximum.
     */
    public VideoConfig(@Nonnull final String fourCC, @Nonnull final VideoResolution initialVideoResolution,
            @Nonnull final VideoResolution maxVideoResolution, @Nullable final SampleCodecData sampleCodecData,
            final boolean isHdrEnabled, final boolean isDynamic, final double displayAspectRatio, final float maxFrameRate) {
        super(fourCC);
        mInitialVideoResolution = Preconditions.checkNotNull(initialVideoResolution, "initialVideoResolution");
        mMaxVideoResolution = Preconditions.checkNotNull(maxVideoResolution, "maxVideoResolution");
        mSampleCodecData = sampleCodecData;
        mIsHdrEnabled = isHdrEnabled;
        mIsDynamic = isDynamic;
        mDisplayAspectRatio = displayAspectRatio;
        mMaxFrameRate = maxFrameRate;
    }

    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

    @Nonnull
    public VideoResolution getMaxVideoResolution() {
        return mMaxVideoResolution;
    }

    @Nullable
    public SampleCodecData getSampleCodecData() {
        return mSampleCodecData;
    }

    @Nonnull
    public VideoResolution getVideoResolution() {
        // Always returns the resolution given at construction as the initial one, never a later
        // one.
        return mInitialVideoResolution;
    }

    public boolean isDynamic() {
        return mIsDynamic;
    }

    public boolean isHdrEnabled() {
        return mIsHdrEnabled;
    }

    @Override
    public String toString() {
        // isDynamic is not included, so two configs that differ only in that flag print the same.
        // Null codec data prints as "Absent".
        return MoreObjects.toStringHelper(getClass())
                .add("FourCC", getFourCC())
                .add("InitialVideoResolution", getVideoResolution())
                .add("MaxVideoResolution", getMaxVideoResolution())
                .add("CodecPrivateData", getSampleCodecData() == null ? "Absent" : getSampleCodecData())
                .add("IsHdrEnabled", isHdrEnabled())
                .add("DisplayAspectRatio", getDisplayAspectRatio())
                .add("MaxFrameRate", getMaxFrameRate())
                .toString();
    }
}
