/*
 * Adapts the module's provideDownloadLicenseManager method to Dagger's Factory interface. On each
 * get() it resolves the DRM system and QoS event reporter factory providers, asks the module for a
 * license manager and rejects a null result. create() builds the adapter, and the proxy method
 * calls the module directly with resolved values.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory implements Factory<DownloadLicenseManager> {
  private final DownloadModule_Dagger module;

  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<QosEventReporterFactory> eventReporterFactoryProvider;

  /**
   * Only stores references; both providers are first invoked inside get().
   */
  public DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory(
      DownloadModule_Dagger module, Provider<BaseDrmSystem> drmSystemProvider,
      Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    this.module = module;
    this.drmSystemProvider = drmSystemProvider;
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
  }

  @Override
  public DownloadLicenseManager get() {
    // The DRM system provider is resolved before the reporter factory provider; a null from the
    // module raises a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideDownloadLicenseManager(drmSystemProvider.get(), eventReporterFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DownloadLicenseManager> create(DownloadModule_Dagger module,
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    return new DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory(module, drmSystemProvider, eventReporterFactoryProvider);
  }

  public static DownloadLicenseManager proxyProvideDownloadLicenseManager(
      DownloadModule_Dagger instance, BaseDrmSystem drmSystem,
      QosEventReporterFactory qosEventReporterFactory) {
    // Calls the module with caller-supplied values and performs no null check on the result.
    return instance.provideDownloadLicenseManager(drmSystem, qosEventReporterFactory);
  }
}
