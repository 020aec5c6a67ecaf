/*
 * Creates content sessions by handing ContentSessionFactoryBase its injected collaborators plus
 * three parts built once, in the constructor: a CVBRSupportedFragmentParser, a DashManifestParser
 * and a DashMiyagiHeuristicsProvider. The one PlaybackNativeLibrariesLoader goes both to the base
 * class and into all three of those parts. DashMiyagiContentSessionFactory_Factory supplies the
 * nine injected values in this constructor's order.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.dash.DashMiyagiHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Session factory for DASH content whose heuristics come from the merged configuration of the
 * heuristics defaults, experiments and per-playback overrides (see {@link DashMiyagiHeuristicsProvider}).
 * It reuses the base class wiring with the DASH manifest and fragment parsers.
 */
@Singleton
public class DashMiyagiContentSessionFactory extends ContentSessionFactoryBase {
    /**
     * All nine parameters are marked non-null, but this constructor does not check them itself; it
     * forwards them as they are.
     */
    @Inject
    public DashMiyagiContentSessionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final DownloadService downloadService,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final FileBackedContentStore fileBackedContentStore) {
        // Arguments must follow the base constructor's order, with the three new parts placed
        // between rendererSchemeController and fileBackedContentStore. The fragment parser also
        // reads the shared static SmoothStreamingPlaybackConfig.INSTANCE.
        super(networkHistoryManager,
                sharedContext,
                downloadService,
                fileSystem,
                mediaProfiler,
                contentStore,
                libraryLoader,
                rendererSchemeController,
                new CVBRSupportedFragmentParser(libraryLoader, SmoothStreamingPlaybackConfig.INSTANCE),
                new DashManifestParser(libraryLoader),
                new DashMiyagiHeuristicsProvider(libraryLoader),
                fileBackedContentStore);
    }
}
