/*
 * Builds AloysiusBootstrapLoader instances for dependency injection from seven providers, one for
 * each constructor argument.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class AloysiusBootstrapLoader_Factory implements Factory<AloysiusBootstrapLoader> {
  /**
   * The providers are stored unresolved, and each one is queried only when get runs.
   */
  private final Provider<MediaReportClient> mediaReportClientProvider;
  private final Provider<MediaEventQueue> mediaEventQueueProvider;
  private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;
  private final Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider;
  private final Provider<AloysiusConfig> aloysiusConfigProvider;
  private final Provider<AloysiusBootstrapLoader.AloysiusBootstrapLoaderConfig> bootstrapLoaderConfigProvider;
  private final Provider<ScheduledExecutorService> executorServiceProvider;

  public AloysiusBootstrapLoader_Factory(Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<AloysiusConfig> aloysiusConfigProvider,
      Provider<AloysiusBootstrapLoader.AloysiusBootstrapLoaderConfig> bootstrapLoaderConfigProvider,
      Provider<ScheduledExecutorService> executorServiceProvider) {
    this.mediaReportClientProvider = mediaReportClientProvider;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
    this.mediaReportDispatcherServicesProvider = mediaReportDispatcherServicesProvider;
    this.aloysiusConfigProvider = aloysiusConfigProvider;
    this.bootstrapLoaderConfigProvider = bootstrapLoaderConfigProvider;
    this.executorServiceProvider = executorServiceProvider;
  }

  @Override
  public AloysiusBootstrapLoader get() {
    // Each call asks every provider once and constructs a new loader, with the arguments in
    // constructor order. Whether dependencies are shared between loaders depends on what the
    // providers return.
    return new AloysiusBootstrapLoader(mediaReportClientProvider.get(), mediaEventQueueProvider.get(), mediaEventDispatcherProvider.get(), mediaReportDispatcherServicesProvider.get(), aloysiusConfigProvider.get(), bootstrapLoaderConfigProvider.get(), executorServiceProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor but returns the result typed as the
   * Factory interface.
   */
  public static Factory<AloysiusBootstrapLoader> create(
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<AloysiusConfig> aloysiusConfigProvider,
      Provider<AloysiusBootstrapLoader.AloysiusBootstrapLoaderConfig> bootstrapLoaderConfigProvider,
      Provider<ScheduledExecutorService> executorServiceProvider) {
    return new AloysiusBootstrapLoader_Factory(mediaReportClientProvider, mediaEventQueueProvider, mediaEventDispatcherProvider, mediaReportDispatcherServicesProvider, aloysiusConfigProvider, bootstrapLoaderConfigProvider, executorServiceProvider);
  }
}
