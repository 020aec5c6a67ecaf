/*
 * Adapts ContentAccessorFactory to Dagger's Factory interface by holding one Provider for each
 * parameter of the injected constructor. Each get() call pulls a value from every provider and
 * builds a new ContentAccessorFactory from them. The static create method is a plain wrapper
 * around the constructor. Providers are stored as given and are not called until get(), so what
 * each one returns, and whether that value is shared, is decided by the providers themselves.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.capability.DeviceCapability;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * Holds nothing but its providers and does no caching, so two get() calls yield two distinct
 * ContentAccessorFactory objects.
 */
public final class ContentAccessorFactory_Factory implements Factory<ContentAccessorFactory> {
  /**
   * Provider fields mirror the injected constructor's parameters one for one and in the same
   * order.
   */
  private final Provider<ContentManagementEventBus> eventBusProvider;

  private final Provider<DefaultQualityConfiguration> defaultConfigurationProvider;

  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<ExecutorService> executorProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<Mp4FragmentParser> parserProvider;

  private final Provider<SmoothStreamingContentStore> contentStoreProvider;

  private final Provider<NetworkHistoryManager> networkHistoryManagerProvider;

  private final Provider<DeviceCapability> deviceCapabilityProvider;

  private final Provider<ContentSessionConfiguration> sessionConfigurationProvider;

  private final Provider<SmoothStreamingHeuristicConfig> heuristicConfigProvider;

  private final Provider<SurgingResourcePool<GrowableBuffer>> bufferPoolProvider;

  /**
   * Stores the providers without null checks; a null provider only surfaces as a
   * NullPointerException when get() calls it.
   */
  public ContentAccessorFactory_Factory(
      Provider<ContentManagementEventBus> eventBusProvider,
      Provider<DefaultQualityConfiguration> defaultConfigurationProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<Mp4FragmentParser> parserProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<DeviceCapability> deviceCapabilityProvider,
      Provider<ContentSessionConfiguration> sessionConfigurationProvider,
      Provider<SmoothStreamingHeuristicConfig> heuristicConfigProvider,
      Provider<SurgingResourcePool<GrowableBuffer>> bufferPoolProvider) {
    this.eventBusProvider = eventBusProvider;
    this.defaultConfigurationProvider = defaultConfigurationProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.executorProvider = executorProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.parserProvider = parserProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.networkHistoryManagerProvider = networkHistoryManagerProvider;
    this.deviceCapabilityProvider = deviceCapabilityProvider;
    this.sessionConfigurationProvider = sessionConfigurationProvider;
    this.heuristicConfigProvider = heuristicConfigProvider;
    this.bufferPoolProvider = bufferPoolProvider;
  }

  /**
   * Resolves all twelve providers in parameter order and passes the results to the public
   * constructor, which rejects any null value with checkNotNull.
   */
  @Override
  public ContentAccessorFactory get() {
    // Argument order must match the constructor signature; a swap is caught by the compiler only
    // because every parameter here has a distinct type.
    return new ContentAccessorFactory(
        eventBusProvider.get(),
        defaultConfigurationProvider.get(),
        downloadServiceProvider.get(),
        executorProvider.get(),
        fileSystemProvider.get(),
        parserProvider.get(),
        contentStoreProvider.get(),
        networkHistoryManagerProvider.get(),
        deviceCapabilityProvider.get(),
        sessionConfigurationProvider.get(),
        heuristicConfigProvider.get(),
        bufferPoolProvider.get());
  }

  /**
   * Static entry point returning the instance as its Factory interface type; it adds nothing
   * beyond calling the constructor.
   */
  public static Factory<ContentAccessorFactory> create(
      Provider<ContentManagementEventBus> eventBusProvider,
      Provider<DefaultQualityConfiguration> defaultConfigurationProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<Mp4FragmentParser> parserProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<DeviceCapability> deviceCapabilityProvider,
      Provider<ContentSessionConfiguration> sessionConfigurationProvider,
      Provider<SmoothStreamingHeuristicConfig> heuristicConfigProvider,
      Provider<SurgingResourcePool<GrowableBuffer>> bufferPoolProvider) {
    return new ContentAccessorFactory_Factory(
        eventBusProvider,
        defaultConfigurationProvider,
        downloadServiceProvider,
        executorProvider,
        fileSystemProvider,
        parserProvider,
        contentStoreProvider,
        networkHistoryManagerProvider,
        deviceCapabilityProvider,
        sessionConfigurationProvider,
        heuristicConfigProvider,
        bufferPoolProvider);
  }
}
