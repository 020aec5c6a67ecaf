/*
 * Supplies MediaReportDispatcherServices by fetching a MediaReportClient from its provider and
 * passing it to the module's provide method on each get(). The provider is asked once per get(),
 * so whether dispatcher services share one client depends on how that provider is scoped. A null
 * result is rejected with NullPointerException. The static proxy takes a client the caller already
 * holds, skipping both the provider and the null check.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MediaEventModule_Dagger#provideMediaReportDispatcherServices}. Each get() calls the module again.
 */
public final class MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory implements Factory<MediaReportDispatcherServices> {
  private final MediaEventModule_Dagger module;

  /**
   * Consulted inside get(), not at construction, so the client is resolved lazily at each call.
   */
  private final Provider<MediaReportClient> clientProvider;

  public MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory(MediaEventModule_Dagger module, Provider<MediaReportClient> clientProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
  }

  @Override
  public MediaReportDispatcherServices get() {
    // The client is fetched first; if the provider throws, the module method is never called.
    return Preconditions.checkNotNull(
        module.provideMediaReportDispatcherServices(clientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaReportDispatcherServices> create(MediaEventModule_Dagger module, Provider<MediaReportClient> clientProvider) {
    return new MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory(module, clientProvider);
  }

  /** Proxies {@link MediaEventModule_Dagger#provideMediaReportDispatcherServices}. */
  public static MediaReportDispatcherServices proxyProvideMediaReportDispatcherServices(MediaEventModule_Dagger instance, MediaReportClient client) {
    // The client is passed as given, so a null client or null result is not caught here.
    return instance.provideMediaReportDispatcherServices(client);
  }
}
