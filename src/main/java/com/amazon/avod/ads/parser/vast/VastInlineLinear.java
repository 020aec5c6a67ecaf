package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Linear creative information for the actual video output. This is for an ad which plays during
 * video playback.
 */
public class VastInlineLinear extends VastWrapperLinear {
    private final VastOffset mSkipOffset;
    /**
     * Required, so the constructor rejects null.
     */
    private final VastTimeSpan mDuration;
    private final VastAdParameters mAdParameters;
    private final List<VastMediaFile> mMediaFiles;

    /**
     * Constructor for an inline linear ad.
     *
     * @param icons An optional list of any icons to be displayed during
     *              the linear ad.
     * @param trackingEvents An optional list of tracking events which may
     *                       be used in the ad.
     * @param videoClicks An optional list of video clicks which may be used
     *                    in the ad.
     * @param skipOffset An optional skip offset, represented in either a timestamp
     *                   format or percentage format.
     * @param duration A non-optional duration as a {@link VastTimeSpan}.
     * @param adParameters An optional ad parameters escaped in XML format, to
     *                     be passed to the client-side SDK.
     * @param mediaFiles A list of {@link VastMediaFile} which may be encoded in
     *                   different formats, bit rates, and maybe dimensions.
     */
    public VastInlineLinear(@Nullable final List<VastIcon> icons,
            @Nullable final List<VastTracking> trackingEvents,
            @Nullable final VastVideoClicks videoClicks,
            @Nullable final VastOffset skipOffset,
            @Nonnull final VastTimeSpan duration,
            @Nullable final VastAdParameters adParameters,
            @Nullable final List<VastMediaFile> mediaFiles) {

        // Icons, tracking events and video clicks are handled by VastWrapperLinear. Java requires
        // this call before any field below is set.
        super(icons, trackingEvents, videoClicks);
        mSkipOffset = skipOffset;
        // Duration is the only required argument. A null value throws NullPointerException naming
        // it.
        mDuration = Preconditions.checkNotNull(duration,"duration");
        mAdParameters = adParameters;
        // May be null, which is distinct from an empty list of media files.
        mMediaFiles = mediaFiles;
    }

    /**
     * @return The ad parameters to be passed to the client-side SDK for this linear ad.
     */
    @Nullable
    public VastAdParameters getAdParameters() {
        return mAdParameters;
    }

    /**
     * @return The duration as a {@link VastTimeSpan}.
     */
    @Nonnull
    public VastTimeSpan getDuration() {
        return mDuration;
    }

    /**
     * @return The media files defined for this linear ad.
     */
    @Nullable
    public List<VastMediaFile> getMediaFiles() {
        // Returns the stored list itself, not a copy.
        return mMediaFiles;
    }

    /**
     * @return The skip offset; if none is specified, the ad is non-skippable.
     */
    @Nullable
    public VastOffset getSkipOffset() {
        return mSkipOffset;
    }

}
