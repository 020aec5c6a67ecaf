/*
 * Supplies a LoadableNativeLibrary to Dagger by calling the module's provideDashNativeLibrary on
 * each get(), rejecting a null result. The static proxy calls the same module method directly,
 * without the null check.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DashModule_Dagger_ProvideDashNativeLibraryFactory implements Factory<LoadableNativeLibrary> {
  private final DashModule_Dagger module;

  public DashModule_Dagger_ProvideDashNativeLibraryFactory(DashModule_Dagger module) {
    this.module = module;
  }

  @Override
  public LoadableNativeLibrary get() {
    // Preconditions.checkNotNull throws a NullPointerException with this message if the module
    // returns null, so get() never yields null.
    return Preconditions.checkNotNull(
        module.provideDashNativeLibrary(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoadableNativeLibrary> create(DashModule_Dagger module) {
    return new DashModule_Dagger_ProvideDashNativeLibraryFactory(module);
  }

  /** Proxies {@link DashModule_Dagger#provideDashNativeLibrary()}. */
  public static LoadableNativeLibrary proxyProvideDashNativeLibrary(DashModule_Dagger instance) {
    return instance.provideDashNativeLibrary();
  }
}
