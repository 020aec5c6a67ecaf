/*
 * Builds the prioritizing cache manager for dependency injection from eleven providers, one for
 * each constructor argument. The static create method and the public constructor only store the
 * providers, so no dependency is requested until get() runs. Each get() then asks every provider
 * once, in the manager's parameter order, and passes the results straight through. Whether two
 * managers share a dependency therefore depends on what that provider returns.
 */
package com.amazon.avod.media.contentcache.internal;

import android.content.Context;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link PrioritizingVideoCacheManager}. Each get() builds a new instance from the providers.
 */
public final class PrioritizingVideoCacheManager_Factory implements Factory<PrioritizingVideoCacheManager> {
  /**
   * Providers are held in the same order as the manager's constructor parameters; all eleven types
   * differ, so passing them in the wrong order in get() would not compile.
   */
  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<Context> contextProvider;

  private final Provider<ContentSessionFactory> contentSessionFactoryProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<ContentStore> contentStoreProvider;

  private final Provider<QoSEventManagerFactory> qoSEventManagerFactoryProvider;

  private final Provider<ContentUrlFetcher> contentUrlFetcherProvider;

  private final Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;

  private final Provider<PlaybackNativeLibrariesLoader> librariesLoaderProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  /**
   * The client cache config is the last argument. The manager receives whatever object this
   * provider returns, so it sees settings a client makes only if the provider hands out that same
   * object.
   */
  private final Provider<ClientCacheConfig> clientCacheConfigProvider;

  /**
   * Stores the providers as given without calling or null-checking them; a null provider shows up
   * only when get() dereferences it.
   */
  public PrioritizingVideoCacheManager_Factory(Provider<BaseDrmSystem> drmSystemProvider, Provider<Context> contextProvider, Provider<ContentSessionFactory> contentSessionFactoryProvider, Provider<FileSystem> fileSystemProvider, Provider<ContentStore> contentStoreProvider, Provider<QoSEventManagerFactory> qoSEventManagerFactoryProvider, Provider<ContentUrlFetcher> contentUrlFetcherProvider, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider, Provider<PlaybackNativeLibrariesLoader> librariesLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<ClientCacheConfig> clientCacheConfigProvider) {
    this.drmSystemProvider = drmSystemProvider;
    this.contextProvider = contextProvider;
    this.contentSessionFactoryProvider = contentSessionFactoryProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.qoSEventManagerFactoryProvider = qoSEventManagerFactoryProvider;
    this.contentUrlFetcherProvider = contentUrlFetcherProvider;
    this.qosEventReporterFactoryProvider = qosEventReporterFactoryProvider;
    this.librariesLoaderProvider = librariesLoaderProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.clientCacheConfigProvider = clientCacheConfigProvider;
  }

  @Override
  public PrioritizingVideoCacheManager get() {
    // Java evaluates arguments left to right, so the providers are called from the DRM system
    // through to the client cache config. An exception from any provider ends get() before the
    // manager is built and before the later providers are called.
    return new PrioritizingVideoCacheManager(drmSystemProvider.get(), contextProvider.get(), contentSessionFactoryProvider.get(), fileSystemProvider.get(), contentStoreProvider.get(), qoSEventManagerFactoryProvider.get(), contentUrlFetcherProvider.get(), qosEventReporterFactoryProvider.get(), librariesLoaderProvider.get(), rendererSchemeControllerProvider.get(), clientCacheConfigProvider.get());
  }

  /**
   * Same as calling the constructor, but typed as the Factory interface so callers depend only on
   * get().
   */
  public static Factory<PrioritizingVideoCacheManager> create(Provider<BaseDrmSystem> drmSystemProvider, Provider<Context> contextProvider, Provider<ContentSessionFactory> contentSessionFactoryProvider, Provider<FileSystem> fileSystemProvider, Provider<ContentStore> contentStoreProvider, Provider<QoSEventManagerFactory> qoSEventManagerFactoryProvider, Provider<ContentUrlFetcher> contentUrlFetcherProvider, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider, Provider<PlaybackNativeLibrariesLoader> librariesLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<ClientCacheConfig> clientCacheConfigProvider) {
    return new PrioritizingVideoCacheManager_Factory(drmSystemProvider, contextProvider, contentSessionFactoryProvider, fileSystemProvider, contentStoreProvider, qoSEventManagerFactoryProvider, contentUrlFetcherProvider, qosEventReporterFactoryProvider, librariesLoaderProvider, rendererSchemeControllerProvider, clientCacheConfigProvider);
  }
}
