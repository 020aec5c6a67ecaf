/*
 * Dagger factory for the BaseDrmSystem binding. On each get() it takes a DrmSystemImpl from its
 * provider and passes it to DrmModule_Dagger.provideBaseDrmSystem.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.playready.DrmSystemImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DrmModule_Dagger_ProvideBaseDrmSystemFactory implements Factory<BaseDrmSystem> {
  private final DrmModule_Dagger module;

  private final Provider<DrmSystemImpl> systemProvider;

  public DrmModule_Dagger_ProvideBaseDrmSystemFactory(
      DrmModule_Dagger module, Provider<DrmSystemImpl> systemProvider) {
    this.module = module;
    this.systemProvider = systemProvider;
  }

  @Override
  public BaseDrmSystem get() {
    // If the module method returns null, this fails with a NullPointerException carrying the
    // message below, instead of injecting null.
    return Preconditions.checkNotNull(
        module.provideBaseDrmSystem(systemProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BaseDrmSystem> create(
      DrmModule_Dagger module, Provider<DrmSystemImpl> systemProvider) {
    return new DrmModule_Dagger_ProvideBaseDrmSystemFactory(module, systemProvider);
  }

  /** Proxies {@link DrmModule_Dagger#provideBaseDrmSystem(DrmSystemImpl)}. */
  public static BaseDrmSystem proxyProvideBaseDrmSystem(
      DrmModule_Dagger instance, DrmSystemImpl system) {
    // Static entry point that calls the module method directly, without the null check that get()
    // applies.
    return instance.provideBaseDrmSystem(system);
  }
}
