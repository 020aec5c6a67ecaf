package com.amazon.avod.media.playback.pmet;

import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listens to the content acquisition events of a playback and reports the quality of the live
 * video fragments downloaded, by resolution band, to PMET.
 */
public class PmetAcquisitionEventListener {
    @Nullable
    private final ContentManagementEventBus mEventBus;
    private final PlaybackPmetMetricReporter mReporter;

    /**
     * @param eventBus the bus of the playback's content events; may be null when there is none
     */
    public PmetAcquisitionEventListener(@Nullable final ContentManagementEventBus eventBus) {
        this(eventBus, PlaybackPmetMetricReporter.getInstance());
    }

    PmetAcquisitionEventListener(@Nullable final ContentManagementEventBus eventBus,
                                 @Nonnull final PlaybackPmetMetricReporter reporter) {
        mEventBus = eventBus;
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
    }

    /**
     * Starts listening.
     */
    public void initialize() {
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
    }

    /**
     * Stops listening.
     */
    public void terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
    }

    /**
     * Reports the resolution band of each live video fragment downloaded.
     */
    @Subscribe
    public void handleFragmentDownloadedEvent(@Nonnull final ContentEventFragmentDownloaded event) {
        if (!ContentType.isLive(event.getContentType())) {
            return;
        }
        final FragmentInformationHolder fragmentInfo = event.getFragmentInformationHolder();
        // Init fragments carry no media, so they say nothing about the quality played.
        if (!fragmentInfo.isVideo() || fragmentInfo.isInitFragment()) {
            return;
        }
        final VideoResolution.ResolutionBand band = VideoResolution.getResolutionBand(
                fragmentInfo.getWidth(), fragmentInfo.getHeight(), fragmentInfo.getDisplayAspectRatio());
        final ContentUrl contentUrl = fragmentInfo.getContentUrl();
        mReporter.reportLivePlaybackFragmentQuality(band,
                contentUrl == null ? null : contentUrl.getCdnName(),
                contentUrl == null ? null : contentUrl.getOrigin(),
                null);
    }
}
