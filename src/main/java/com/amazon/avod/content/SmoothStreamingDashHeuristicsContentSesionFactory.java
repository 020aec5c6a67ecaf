/*
 * Configures the shared content session factory for smooth streaming. Most services come from the
 * injector. The constructor also creates the fragment parser, which takes its settings from
 * SmoothStreamingPlaybackConfig.INSTANCE, the manifest parser, which wraps the native Ruby parser,
 * and the DASH heuristics provider. All three share the one injected native libraries loader. With
 * @Singleton, the injector keeps one instance per scope, so these parsers are built once and
 * shared by the sessions that factory creates.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.adroit.SmoothStreamManifestParser;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.dash.DashHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyManifestParser;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Session factory for smooth streaming content: smooth streaming manifests, parsed natively, whose
 * MP4 fragments are read with the fragment parser of DASH, and the DASH heuristics.
 */
@Singleton
public class SmoothStreamingDashHeuristicsContentSesionFactory extends ContentSessionFactoryBase {
    /**
     * Every argument is marked non-null, and the order here must match the provider order in
     * SmoothStreamingDashHeuristicsContentSesionFactory_Factory.get().
     */
    @Inject
    public SmoothStreamingDashHeuristicsContentSesionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final DownloadService downloadService,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final FileBackedContentStore fileBackedContentStore) {
        // The base constructor takes the parser and heuristics objects in the order fragment
        // parser, manifest parser, heuristics provider, after the renderer scheme controller and
        // before the file-backed store.
        super(networkHistoryManager,
                sharedContext,
                downloadService,
                fileSystem,
                mediaProfiler,
                contentStore,
                libraryLoader,
                rendererSchemeController,
                new CVBRSupportedFragmentParser(libraryLoader, SmoothStreamingPlaybackConfig.INSTANCE),
                new SmoothStreamManifestParser(new RubyManifestParser(libraryLoader)),
                new DashHeuristicsProvider(libraryLoader),
                fileBackedContentStore);
    }
}
