package com.amazon.avod.qos.reporter;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An aggregation of all of the QoS event reporters that are used to collect and send metrics about
 * a playback session. Provides access to event reporters for various stages in playback, such as
 * content management, licensing, and streaming.
 */
public class CompositeSmoothStreamingEventReporter {
    private final PlaybackEventReporter mPlaybackEventReporter;
    private final ContentManagementEventReporter mContentEventReporter;
    private final LicenseAcquisitionEventReporter mLicensingEventReporter;
    private final SmoothStreamingReporter mSmoothStreamingReporter;

    /**
     * Only the playback reporter may be null. The other three throw NullPointerException when
     * null, so their getters never return null.
     */
    CompositeSmoothStreamingEventReporter(
            final PlaybackEventReporter baseReporter,
            final ContentManagementEventReporter parserReporter,
            final LicenseAcquisitionEventReporter licensingReporter,
            final SmoothStreamingReporter smoothStreamingReporter) {
        // Left unchecked because the factory passes null here when the client context is not
        // playback.
        mPlaybackEventReporter = baseReporter;
        mContentEventReporter = Preconditions.checkNotNull(parserReporter);
        mLicensingEventReporter = Preconditions.checkNotNull(licensingReporter);
        mSmoothStreamingReporter = Preconditions.checkNotNull(smoothStreamingReporter);
    }

    @Nonnull
    public ContentManagementEventReporter getContentReporter() {
        return mContentEventReporter;
    }

    @Nonnull
    public LicenseAcquisitionEventReporter getLicensingReporter() {
        return mLicensingEventReporter;
    }

    /**
     * Null when the reporter was not created for playback (for example, downloads).
     */
    @Nullable
    public PlaybackEventReporter getPlaybackReporter() {
        return mPlaybackEventReporter;
    }

    @Nonnull
    public SmoothStreamingReporter getSmoothStreamingReporter() {
        return mSmoothStreamingReporter;
    }


}
