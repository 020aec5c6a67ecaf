/*
 * Supplies a PowerManagementLockFactory to the dependency graph. Each get() takes an
 * AndroidLockFactory from the injected provider, passes it to the module's
 * providePowerManagementLockFactory, and rejects a null result with a NullPointerException. The
 * static create method builds this factory. The proxy calls the module method directly and skips
 * the null check.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory
    implements Factory<PowerManagementLockFactory> {
  private final MediaModule_Dagger module;

  private final Provider<AndroidLockFactory> factoryProvider;

  public MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory(
      MediaModule_Dagger module, Provider<AndroidLockFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public PowerManagementLockFactory get() {
    // The provider is asked on every call, so whether the lock factory is shared or new each time
    // depends on how that provider is scoped.
    return Preconditions.checkNotNull(
        module.providePowerManagementLockFactory(factoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PowerManagementLockFactory> create(
      MediaModule_Dagger module, Provider<AndroidLockFactory> factoryProvider) {
    return new MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory(module, factoryProvider);
  }

  public static PowerManagementLockFactory proxyProvidePowerManagementLockFactory(
      MediaModule_Dagger instance, AndroidLockFactory factory) {
    return instance.providePowerManagementLockFactory(factory);
  }
}
