/*
 * Creates MediaReportDispatcherServices objects for Dagger. It holds one provider per constructor
 * argument, and each get() call pulls a report client, configs and network manager from them and
 * passes them to the injected three-argument constructor.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;

import javax.inject.Provider;

// Dependency Injection Factory class for the Media Dispatcher
public final class MediaReportDispatcherServices_Factory implements Factory<MediaReportDispatcherServices> {
  private final Provider<MediaReportClient> mediaReportClientProvider;

  private final Provider<MediaReportDispatcherServices.Configs> configsProvider;

  private final Provider<NetworkConnectionManager> networkManagerProvider;

  /**
   * Only stores the providers; none of them is queried until get() runs.
   */
  public MediaReportDispatcherServices_Factory(
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaReportDispatcherServices.Configs> configsProvider,
      Provider<NetworkConnectionManager> networkManagerProvider) {
    this.mediaReportClientProvider = mediaReportClientProvider;
    this.configsProvider = configsProvider;
    this.networkManagerProvider = networkManagerProvider;
  }

  @Override
  public MediaReportDispatcherServices get() {
    // Each call asks every provider again and builds a new dispatcher, which also builds its own
    // scheduled executor sized by the configs' thread count.
    return new MediaReportDispatcherServices(
        mediaReportClientProvider.get(), configsProvider.get(), networkManagerProvider.get());
  }

  /**
   * Static shortcut that wraps the same three providers.
   */
  public static Factory<MediaReportDispatcherServices> create(
          Provider<MediaReportClient> mediaReportClientProvider,
          Provider<MediaReportDispatcherServices.Configs> configsProvider,
          Provider<NetworkConnectionManager> networkManagerProvider) {
    return new MediaReportDispatcherServices_Factory(
        mediaReportClientProvider, configsProvider, networkManagerProvider);
  }
}
