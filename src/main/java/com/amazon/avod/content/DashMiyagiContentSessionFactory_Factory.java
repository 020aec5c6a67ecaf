/*
 * Builds DashMiyagiContentSessionFactory objects for the dependency injector from nine
 * javax.inject providers, one per constructor parameter. Each get call resolves every provider and
 * calls the constructor with the results, which in turn builds new parsers and a new heuristics
 * provider. The class keeps no built instance, so any reuse is up to whoever holds it; create is a
 * static alternative to the constructor.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DashMiyagiContentSessionFactory_Factory implements Factory<DashMiyagiContentSessionFactory> {
  /**
   * One provider per constructor parameter, kept unresolved so that nothing is built until get is
   * called.
   */
  private final Provider<NetworkHistoryManager> networkHistoryManagerProvider;

  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<MediaProfiler> mediaProfilerProvider;

  private final Provider<SmoothStreamingContentStore> contentStoreProvider;

  private final Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  /**
   * Parameter order matches the fields and the get arguments; adding a dependency means changing
   * all three in step.
   */
  public DashMiyagiContentSessionFactory_Factory(
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    // Stored as given, without calling them or checking them for null; a null provider fails only
    // once get calls it.
    this.networkHistoryManagerProvider = networkHistoryManagerProvider;
    this.sharedContextProvider = sharedContextProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.mediaProfilerProvider = mediaProfilerProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.libraryLoaderProvider = libraryLoaderProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
  }

  @Override
  public DashMiyagiContentSessionFactory get() {
    // Runs every time: two get calls give two DashMiyagiContentSessionFactory objects, two of each
    // parser and heuristics provider, and two requests to each of the nine providers. Arguments go
    // in the constructor's parameter order.
    return new DashMiyagiContentSessionFactory(
        networkHistoryManagerProvider.get(),
        sharedContextProvider.get(),
        downloadServiceProvider.get(),
        fileSystemProvider.get(),
        mediaProfilerProvider.get(),
        contentStoreProvider.get(),
        libraryLoaderProvider.get(),
        rendererSchemeControllerProvider.get(),
        fileBackedContentStoreProvider.get());
  }

  /**
   * Gives the same result as the public constructor, typed as Factory so callers depend only on
   * that interface.
   */
  public static Factory<DashMiyagiContentSessionFactory> create(
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    return new DashMiyagiContentSessionFactory_Factory(
        networkHistoryManagerProvider, sharedContextProvider, downloadServiceProvider, fileSystemProvider, mediaProfilerProvider, contentStoreProvider, libraryLoaderProvider, rendererSchemeControllerProvider, fileBackedContentStoreProvider);
  }
}
