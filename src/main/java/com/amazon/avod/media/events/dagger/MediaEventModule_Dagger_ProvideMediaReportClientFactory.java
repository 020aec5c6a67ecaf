/*
 * Supplies a MediaReportClient to the injection graph by calling the held module's provide method
 * on each get(). A null result is turned into a NullPointerException with a fixed message.
 * create() wraps a module, and the static proxy calls the module directly without that null check.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for {@link MediaEventModule_Dagger#provideMediaReportClient}. Each get() calls the module again.
 */
public final class MediaEventModule_Dagger_ProvideMediaReportClientFactory implements Factory<MediaReportClient> {
  /**
   * Not checked for null here, so a null module fails only when get() first runs.
   */
  private final MediaEventModule_Dagger module;

  public MediaEventModule_Dagger_ProvideMediaReportClientFactory(MediaEventModule_Dagger module) {
    this.module = module;
  }

  @Override
  public MediaReportClient get() {
    // A null from the module throws NullPointerException here, so dependents never receive a null
    // client.
    return Preconditions.checkNotNull(
        module.provideMediaReportClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaReportClient> create(MediaEventModule_Dagger module) {
    return new MediaEventModule_Dagger_ProvideMediaReportClientFactory(module);
  }

  /** Proxies {@link MediaEventModule_Dagger#provideMediaReportClient}. */
  public static MediaReportClient proxyProvideMediaReportClient(MediaEventModule_Dagger instance) {
    // Unlike get(), this returns whatever the module gives, null included.
    return instance.provideMediaReportClient();
  }
}
