/*
 * Dagger factory that builds a DownloadExecutorFactory from six providers, one per constructor
 * argument. The providers are stored at construction, and each get call asks every provider for a
 * value and passes them in the constructor's order, so a new DownloadExecutorFactory is made on
 * every call; whether its dependencies are shared depends on what the providers return.
 */
package com.amazon.avod.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DownloadExecutorFactory_Factory implements Factory<DownloadExecutorFactory> {
  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<ContentStore> contentStoreProvider;

  private final Provider<ContentSessionFactory> sessionFactoryProvider;

  private final Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider;

  private final Provider<ContentUrlFetcher> urlFetcherProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  /**
   * No null checks; a null provider fails only when get calls it.
   */
  public DownloadExecutorFactory_Factory(
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<ContentStore> contentStoreProvider,
      Provider<ContentSessionFactory> sessionFactoryProvider,
      Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider,
      Provider<ContentUrlFetcher> urlFetcherProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    this.drmSystemProvider = drmSystemProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.sessionFactoryProvider = sessionFactoryProvider;
    this.qosEventManagerFactoryProvider = qosEventManagerFactoryProvider;
    this.urlFetcherProvider = urlFetcherProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
  }

  @Override
  public DownloadExecutorFactory get() {
    // Order must match DownloadExecutorFactory's constructor: DRM system, content store, session
    // factory, QoS factory, URL fetcher, renderer controller; the six types differ, so a swapped
    // pair fails to compile.
    return new DownloadExecutorFactory(
        drmSystemProvider.get(),
        contentStoreProvider.get(),
        sessionFactoryProvider.get(),
        qosEventManagerFactoryProvider.get(),
        urlFetcherProvider.get(),
        rendererSchemeControllerProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, returning the instance typed as a Factory.
   */
  public static Factory<DownloadExecutorFactory> create(
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<ContentStore> contentStoreProvider,
      Provider<ContentSessionFactory> sessionFactoryProvider,
      Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider,
      Provider<ContentUrlFetcher> urlFetcherProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    return new DownloadExecutorFactory_Factory(
        drmSystemProvider,
        contentStoreProvider,
        sessionFactoryProvider,
        qosEventManagerFactoryProvider,
        urlFetcherProvider,
        rendererSchemeControllerProvider);
  }
}
