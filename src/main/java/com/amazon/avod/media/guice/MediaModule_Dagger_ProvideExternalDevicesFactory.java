/*
 * Exposes the module's ExternalDevices binding as a Dagger Factory. Each get resolves the Android
 * platform, lets the module pass it back under the interface type and rejects null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.ExternalDevices;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_ProvideExternalDevicesFactory
    implements Factory<ExternalDevices> {
  /**
   * Module needed to call its package-private provide method from this package.
   */
  private final MediaModule_Dagger module;

  /**
   * Asked on every get; reuse of the platform object depends on AndroidPlatform's own binding.
   */
  private final Provider<AndroidPlatform> androidPlatformProvider;

  public MediaModule_Dagger_ProvideExternalDevicesFactory(
      MediaModule_Dagger module, Provider<AndroidPlatform> androidPlatformProvider) {
    this.module = module;
    this.androidPlatformProvider = androidPlatformProvider;
  }

  @Override
  public ExternalDevices get() {
    // The module passes the platform object back unchanged, so this check fails only when the
    // provider supplies null.
    return Preconditions.checkNotNull(
        module.provideExternalDevices(androidPlatformProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Just constructs the factory; no platform object is requested yet.
   */
  public static Factory<ExternalDevices> create(
      MediaModule_Dagger module, Provider<AndroidPlatform> androidPlatformProvider) {
    return new MediaModule_Dagger_ProvideExternalDevicesFactory(module, androidPlatformProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideExternalDevices}. */
  public static ExternalDevices proxyProvideExternalDevices(
      MediaModule_Dagger instance, AndroidPlatform androidPlatform) {
    // Direct pass-through for callers that already have the platform, with no null check.
    return instance.provideExternalDevices(androidPlatform);
  }
}
