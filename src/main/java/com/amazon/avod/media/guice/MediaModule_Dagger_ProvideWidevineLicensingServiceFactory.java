/*
 * Supplies a WidevineLicensingService to the dependency graph. Each get() takes a
 * WidevineAvodLicensingService from the injected provider, passes it to the module's
 * provideWidevineLicensingService, and rejects a null result with a NullPointerException. The
 * static create method builds this factory. The proxy calls the module method directly and skips
 * the null check.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideWidevineLicensingServiceFactory implements Factory<WidevineLicensingService> {
  private final MediaModule_Dagger module;

  private final Provider<WidevineAvodLicensingService> serviceProvider;

  public MediaModule_Dagger_ProvideWidevineLicensingServiceFactory(
      MediaModule_Dagger module, Provider<WidevineAvodLicensingService> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public WidevineLicensingService get() {
    // The provider is asked on every call, so sharing of the service instance depends on that
    // provider's scope.
    return Preconditions.checkNotNull(
        module.provideWidevineLicensingService(serviceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WidevineLicensingService> create(
      MediaModule_Dagger module, Provider<WidevineAvodLicensingService> serviceProvider) {
    return new MediaModule_Dagger_ProvideWidevineLicensingServiceFactory(module, serviceProvider);
  }

  public static WidevineLicensingService proxyProvideWidevineLicensingService(
      MediaModule_Dagger instance, WidevineAvodLicensingService service) {
    return instance.provideWidevineLicensingService(service);
  }
}
