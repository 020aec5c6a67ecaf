/*
 * Wraps the module's download service binding, which has no dependencies, as a Dagger Factory.
 * Every get calls the module, which returns the service's static instance, and rejects null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.downloadservice.DownloadService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvideDownloadServiceFactory
    implements Factory<DownloadService> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvideDownloadServiceFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public DownloadService get() {
    // Calls the module every time; per-component caching for the Singleton scope is layered on by
    // the component.
    return Preconditions.checkNotNull(
        module.provideDownloadService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * No provider is needed, because the module method takes no arguments.
   */
  public static Factory<DownloadService> create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvideDownloadServiceFactory(module);
  }

  /** Proxies {@link MediaModule_Dagger#provideDownloadService}. */
  public static DownloadService proxyProvideDownloadService(MediaModule_Dagger instance) {
    return instance.provideDownloadService();
  }
}
