/*
 * Adapts the module's provideDownloadExecutorFactory method to Dagger's Factory interface. The
 * constructor stores the module and one Provider per dependency, and each get() pulls a value from
 * every provider and passes them to the module method. The static create method builds this
 * adapter, while proxyProvideDownloadExecutorFactory calls the module method directly with values
 * already resolved. The adapter keeps no instance between calls, so each get() yields a newly
 * constructed DownloadExecutorFactory.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Typed as Factory so the object graph can ask it for a DownloadExecutorFactory on demand.
 */
public final class DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory implements Factory<DownloadExecutorFactory> {
  /**
   * Held so get() can call the module's instance method, which does the actual construction.
   */
  private final DownloadModule_Dagger module;

  /**
   * This and the provider fields below each match one parameter of provideDownloadExecutorFactory,
   * in order, and are read on every get() rather than once.
   */
  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<ContentStore> contentStoreProvider;

  private final Provider<ContentSessionFactory> sessionFactoryProvider;

  private final Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider;

  private final Provider<ContentUrlFetcher> urlFetcherProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  /**
   * Only stores references; no provider is invoked here, so dependencies are not resolved until
   * get().
   */
  public DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory(
      DownloadModule_Dagger module, Provider<BaseDrmSystem> drmSystemProvider,
      Provider<ContentStore> contentStoreProvider,
      Provider<ContentSessionFactory> sessionFactoryProvider,
      Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider,
      Provider<ContentUrlFetcher> urlFetcherProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    this.module = module;
    this.drmSystemProvider = drmSystemProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.sessionFactoryProvider = sessionFactoryProvider;
    this.qosEventManagerFactoryProvider = qosEventManagerFactoryProvider;
    this.urlFetcherProvider = urlFetcherProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
  }

  @Override
  public DownloadExecutorFactory get() {
    // Resolves the six providers left to right. It then throws a NullPointerException with this
    // message if the module returns null, because the method is not marked @Nullable.
    return Preconditions.checkNotNull(module.provideDownloadExecutorFactory(drmSystemProvider.get(), contentStoreProvider.get(), sessionFactoryProvider.get(), qosEventManagerFactoryProvider.get(), urlFetcherProvider.get(), rendererSchemeControllerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static equivalent of the constructor that returns the adapter typed as Factory.
   */
  public static Factory<DownloadExecutorFactory> create(DownloadModule_Dagger module,
      Provider<BaseDrmSystem> drmSystemProvider, Provider<ContentStore> contentStoreProvider,
      Provider<ContentSessionFactory> sessionFactoryProvider,
      Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider,
      Provider<ContentUrlFetcher> urlFetcherProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    return new DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory(module, drmSystemProvider, contentStoreProvider, sessionFactoryProvider, qosEventManagerFactoryProvider, urlFetcherProvider, rendererSchemeControllerProvider);
  }

  /**
   * Skips both the providers and the null check, so any result of the module method, including
   * null, is returned as is.
   */
  public static DownloadExecutorFactory proxyProvideDownloadExecutorFactory(
      DownloadModule_Dagger instance, BaseDrmSystem drmSystem, ContentStore contentStore,
      ContentSessionFactory contentSessionFactory,
      QoSEventManagerFactory qosEventManagerFactory, ContentUrlFetcher urlFetcher,
      RendererSchemeController rendererSchemeController) {
    return instance.provideDownloadExecutorFactory(drmSystem, contentStore, contentSessionFactory, qosEventManagerFactory, urlFetcher, rendererSchemeController);
  }
}
