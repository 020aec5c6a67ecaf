/*
 * Adapts the module's PlayReady licensing binding into a Dagger Factory. Each get resolves the
 * concrete licensing service, lets the module return it under the interface type and refuses null.
 * Sharing one instance per component is handled outside this class.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory
    implements Factory<PlayReadyLicensingService> {
  /**
   * Module instance, required to reach its package-private provide method.
   */
  private final MediaModule_Dagger module;

  /**
   * Resolved on every get, so each call may yield a new concrete service unless that type is
   * scoped.
   */
  private final Provider<PlayReadyAvodLicensingService> playReadyAvodLicensingServiceProvider;

  public MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory(
      MediaModule_Dagger module,
      Provider<PlayReadyAvodLicensingService> playReadyAvodLicensingServiceProvider) {
    this.module = module;
    this.playReadyAvodLicensingServiceProvider = playReadyAvodLicensingServiceProvider;
  }

  @Override
  public PlayReadyLicensingService get() {
    // The module passes the service back unchanged, so a NullPointerException here means the
    // provider supplied null.
    return Preconditions.checkNotNull(
        module.providePlayReadyLicensingService(playReadyAvodLicensingServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Constructs the factory only, with no service requested yet.
   */
  public static Factory<PlayReadyLicensingService> create(
      MediaModule_Dagger module,
      Provider<PlayReadyAvodLicensingService> playReadyAvodLicensingServiceProvider) {
    return new MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory(
        module, playReadyAvodLicensingServiceProvider);
  }

  /** Proxies {@link MediaModule_Dagger#providePlayReadyLicensingService}. */
  public static PlayReadyLicensingService proxyProvidePlayReadyLicensingService(
      MediaModule_Dagger instance, PlayReadyAvodLicensingService playReadyAvodLicensingService) {
    // Direct call for code that already holds the concrete service; no null check.
    return instance.providePlayReadyLicensingService(playReadyAvodLicensingService);
  }
}
