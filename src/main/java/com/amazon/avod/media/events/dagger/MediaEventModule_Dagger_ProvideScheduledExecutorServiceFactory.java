/*
 * Hands the injection graph the ScheduledExecutorService that the module returns on each get(),
 * and fails with NullPointerException if the module returns null. create() wraps a module, and the
 * static proxy reaches the module without the null check.
 */
package com.amazon.avod.media.events.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Dagger factory for {@link MediaEventModule_Dagger#provideScheduledExecutorService}. Each get() calls the module again.
 */
public final class MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory implements Factory<ScheduledExecutorService> {
  private final MediaEventModule_Dagger module;

  public MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory(MediaEventModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ScheduledExecutorService get() {
    // Nothing is cached here, so callers share one executor only if the module method or a scoped
    // wrapper around this factory keeps one.
    return Preconditions.checkNotNull(
        module.provideScheduledExecutorService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScheduledExecutorService> create(MediaEventModule_Dagger module) {
    return new MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory(module);
  }

  /** Proxies {@link MediaEventModule_Dagger#provideScheduledExecutorService}. */
  public static ScheduledExecutorService proxyProvideScheduledExecutorService(MediaEventModule_Dagger instance) {
    // Passes a null result through, unlike get().
    return instance.provideScheduledExecutorService();
  }
}
