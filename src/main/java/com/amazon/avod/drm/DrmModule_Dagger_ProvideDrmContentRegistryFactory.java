/*
 * Dagger factory for the DrmContentRegistry binding. On each get() it takes an
 * AndroidDrmContentRegistry from its provider and hands it to
 * DrmModule_Dagger.provideDrmContentRegistry, which returns the registry that is injected.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.db.AndroidDrmContentRegistry;
import com.amazon.avod.drm.db.DrmContentRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DrmModule_Dagger_ProvideDrmContentRegistryFactory implements Factory<DrmContentRegistry> {
  private final DrmModule_Dagger module;

  private final Provider<AndroidDrmContentRegistry> registryProvider;

  public DrmModule_Dagger_ProvideDrmContentRegistryFactory(
      DrmModule_Dagger module, Provider<AndroidDrmContentRegistry> registryProvider) {
    this.module = module;
    this.registryProvider = registryProvider;
  }

  @Override
  public DrmContentRegistry get() {
    // If the module method returns null, this fails with a NullPointerException carrying the
    // message below, instead of injecting null.
    return Preconditions.checkNotNull(
        module.provideDrmContentRegistry(registryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DrmContentRegistry> create(
      DrmModule_Dagger module, Provider<AndroidDrmContentRegistry> registryProvider) {
    return new DrmModule_Dagger_ProvideDrmContentRegistryFactory(module, registryProvider);
  }

  /** Proxies {@link DrmModule_Dagger#provideDrmContentRegistry(AndroidDrmContentRegistry)}. */
  public static DrmContentRegistry proxyProvideDrmContentRegistry(
      DrmModule_Dagger instance, AndroidDrmContentRegistry registry) {
    // Calls the module method directly and skips the null check that get() performs.
    return instance.provideDrmContentRegistry(registry);
  }
}
