/*
 * Supplies DashDownloadContentSessionFactory objects to Dagger from ten held providers.
 * Construction only records the providers; every get() then resolves each of them once, in
 * declaration order, and passes the results into a new DashDownloadContentSessionFactory. The
 * dependency list matches DashContentSessionFactory_Factory type for type, but the two classes
 * share no state. Any sharing of a DownloadService or content store between download and streaming
 * session factories therefore comes from provider scoping alone. create() is a static shortcut to
 * the constructor.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Being a Dagger Factory, it is a javax.inject Provider as well, so it can be passed wherever a
 * Provider of the download session factory is expected.
 */
public final class DashDownloadContentSessionFactory_Factory implements Factory<DashDownloadContentSessionFactory> {
  /**
   * Nothing is read from these providers until get() runs.
   */
  private final Provider<NetworkHistoryManager> networkHistoryManagerProvider;

  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<MediaProfiler> mediaProfilerProvider;

  private final Provider<SmoothStreamingContentStore> contentStoreProvider;

  private final Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  /**
   * FileBackedContentStore and SingleFileContentStore are resolved next to the general
   * SmoothStreamingContentStore, and all three reach the constructor.
   */
  private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  private final Provider<SingleFileContentStore> singleFileContentStoreProvider;

  /**
   * No argument is checked here. Passing a null provider defers the failure to the first get(),
   * which then throws NullPointerException.
   */
  public DashDownloadContentSessionFactory_Factory(
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider,
      Provider<SingleFileContentStore> singleFileContentStoreProvider) {
    this.networkHistoryManagerProvider = networkHistoryManagerProvider;
    this.sharedContextProvider = sharedContextProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.mediaProfilerProvider = mediaProfilerProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.libraryLoaderProvider = libraryLoaderProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
    this.singleFileContentStoreProvider = singleFileContentStoreProvider;
  }

  @Override
  public DashDownloadContentSessionFactory get() {
    // Every call builds a new DashDownloadContentSessionFactory. If one provider throws, the
    // providers listed after it are not called and nothing is built.
    return new DashDownloadContentSessionFactory(
        networkHistoryManagerProvider.get(),
        sharedContextProvider.get(),
        downloadServiceProvider.get(),
        fileSystemProvider.get(),
        mediaProfilerProvider.get(),
        contentStoreProvider.get(),
        libraryLoaderProvider.get(),
        rendererSchemeControllerProvider.get(),
        fileBackedContentStoreProvider.get(),
        singleFileContentStoreProvider.get());
  }

  /**
   * Returns the factory through its interface type and adds nothing beyond the constructor call.
   */
  public static Factory<DashDownloadContentSessionFactory> create(
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider,
      Provider<SingleFileContentStore> singleFileContentStoreProvider) {
    return new DashDownloadContentSessionFactory_Factory(
        networkHistoryManagerProvider, sharedContextProvider, downloadServiceProvider, fileSystemProvider, mediaProfilerProvider, contentStoreProvider, libraryLoaderProvider, rendererSchemeControllerProvider, fileBackedContentStoreProvider, singleFileContentStoreProvider);
  }
}
