/*
 * Wraps the module's dependency-free profiler binding as a Dagger Factory. Every get asks the
 * module, which constructs a new profiler, and rejects null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.profiling.MediaProfiler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvideMediaProfilerFactory
    implements Factory<MediaProfiler> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvideMediaProfilerFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  /**
   * Without the component's Singleton caching, two calls here would produce two separate
   * profilers.
   */
  @Override
  public MediaProfiler get() {
    return Preconditions.checkNotNull(
        module.provideMediaProfiler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * No provider parameter, since building a profiler needs no dependencies.
   */
  public static Factory<MediaProfiler> create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvideMediaProfilerFactory(module);
  }

  /** Proxies {@link MediaModule_Dagger#provideMediaProfiler}. */
  public static MediaProfiler proxyProvideMediaProfiler(MediaModule_Dagger instance) {
    return instance.provideMediaProfiler();
  }
}
