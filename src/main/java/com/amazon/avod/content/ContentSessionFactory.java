package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates ContentSessions.
 */
public interface ContentSessionFactory
{
    /**
     * Returns a ContentSession to model the passed in information.
     *
     * @param vendingInfo all information needed for a ContentSession.
     * @param storagePath the full path to a file to write the content.
     * @return A ContentSession containing all the data in the vendingInfo.
     */
    ContentSession newContentSession(VideoSpecification vendingInfo,
                                     File storagePath,
                                     ContentSessionType sessionType,
                                     AudioVideoUrls audioVideoUrls,
                                     ContentSessionConfiguration csConfig,
                                     @Nonnull DrmScheme selectedPlaybackEnvelope,
                                     @Nonnull RendererSchemeType selectedRenderer,
                                     @Nonnull LifecycleProfiler lifecycleDeviceProfiler,
                                     @Nullable LiveWindowDuration liveWindowDuration,
                                     @Nonnull ContentManagementEventBus contentManagementEventBus,
                                     @Nonnull PlaybackEventReporter playbackEventReporter);

    /**
     * Returns a ContentSession to model the passed in information.
     *
     * @param vendingInfo all information needed for a ContentSession.
     * @param storagePath the full path to a file to write the content.
     * @return A ContentSession containing all the data in the vendingInfo.
     */
    ContentSession newContentSession(VideoSpecification vendingInfo,
                                     File storagePath,
                                     ContentSessionType sessionType,
                                     AudioVideoUrls audioVideoUrls,
                                     @Nonnull DrmScheme selectedPlaybackEnvelope,
                                     @Nonnull RendererSchemeType selectedRenderer,
                                     @Nonnull LifecycleProfiler lifecycleDeviceProfiler,
                                     @Nullable LiveWindowDuration liveWindowDuration,
                                     @Nullable String pinnedCountryCode,
                                     @Nonnull ContentManagementEventBus contentManagementEventBus,
                                     @Nonnull PlaybackEventReporter playbackEventReporter);

    /**
     * Returns a non-adaptive ContentSession to model the passed in information.
     *
     * @param vendingInfo all information needed for a ContentSession.
     * @param storagePath the full path to a file to write the content.
     * @return A ContentSession containing all the data in the vendingInfo.
     */
    ContentSession newSingleFileContentSession(
            VideoSpecification vendingInfo,
            File storagePath,
            ContentSessionType sessionType,
            AudioVideoUrls audioVideoUrls,
            @Nonnull DrmScheme selectedPlaybackEnvelope,
            @Nonnull RendererSchemeType selectedRenderer,
            LifecycleProfiler lifecycleProfileManager,
            @Nonnull PlaybackEventReporter playbackEventReporter);
}
