/*
 * Decides which manifest acquirer playback uses. When debug configuration and manifest replay are
 * both enabled, it returns a PostManifestAcquirer built from the parser alone. Otherwise it
 * returns the download-backed ManifestAcquirer with every given dependency.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.core.Framework;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.profiling.MediaProfiler;

import javax.annotation.Nonnull;

public class ManifestAcquirerFactory {
    public static final ManifestAcquirerFactory INSTANCE = new ManifestAcquirerFactory();

    /**
     * Private, so INSTANCE is the only factory object.
     */
    private ManifestAcquirerFactory() {

    }

    @Nonnull
    public ManifestAcquirerInterface getManifestAcquirer(
            @Nonnull final DownloadService downloadService,
            @Nonnull final ContentManagementEventBus bus,
            @Nonnull final MediaProfiler mediaProfiler, @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final ManifestParser parser,
            @Nonnull final ManifestCapturerInterface manifestCapturer,
            final boolean isLiveStream) {
        // Both flags must be true for replay. In that case the download service, bus, profiler,
        // store, capturer and live flag are not used.
        return (Framework.isDebugConfigurationEnabled() && ManifestCapturerConfig.INSTANCE.getManifestReplayEnabled()) ?
                new PostManifestAcquirer(parser) :
                new ManifestAcquirer(downloadService, bus, mediaProfiler, contentStore, parser, manifestCapturer, isLiveStream);
    }
}
