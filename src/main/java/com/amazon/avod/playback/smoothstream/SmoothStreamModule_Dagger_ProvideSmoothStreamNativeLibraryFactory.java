/*
 * Supplies a LoadableNativeLibrary to a Dagger graph by asking the wrapped module for it each time
 * one is needed; get adds a null check around that call.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory implements Factory<LoadableNativeLibrary> {
  private final SmoothStreamModule_Dagger module;

  public SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory(SmoothStreamModule_Dagger module) {
    this.module = module;
  }

  @Override
  public LoadableNativeLibrary get() {
    // The module is called on every get, with no caching here, and a null result throws
    // NullPointerException instead of being returned.
    return Preconditions.checkNotNull(module.provideSmoothStreamNativeLibrary(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call builds a new factory around the given module.
   */
  public static Factory<LoadableNativeLibrary> create(SmoothStreamModule_Dagger module) {
    return new SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory(module);
  }

  /** Proxies {@link SmoothStreamModule_Dagger#provideSmoothStreamNativeLibrary()}. */
  public static LoadableNativeLibrary proxyProvideSmoothStreamNativeLibrary(
      SmoothStreamModule_Dagger instance) {
    // Unlike get, this returns whatever the module gives, with no null check.
    return instance.provideSmoothStreamNativeLibrary();
  }
}
