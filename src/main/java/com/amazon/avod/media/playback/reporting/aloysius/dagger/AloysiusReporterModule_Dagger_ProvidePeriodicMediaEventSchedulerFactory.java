/*
 * Supplies the periodic media event scheduler to Dagger's graph. The module's provide method takes
 * no inputs, so the factory holds only the module and calls it on every get(); the static proxy
 * makes the same call on a module the caller passes.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.PeriodicMediaEventScheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for {@link AloysiusReporterModule_Dagger#providePeriodicMediaEventScheduler}. Each get() calls the module again.
 */
public final class AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory implements Factory<PeriodicMediaEventScheduler> {
  private final AloysiusReporterModule_Dagger module;

  public AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory(AloysiusReporterModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PeriodicMediaEventScheduler get() {
    // A null from the module throws NullPointerException with this message; the proxy below does
    // no such check.
    return Preconditions.checkNotNull(
        module.providePeriodicMediaEventScheduler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PeriodicMediaEventScheduler> create(AloysiusReporterModule_Dagger module) {
    return new AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory(module);
  }

  /** Proxies {@link AloysiusReporterModule_Dagger#providePeriodicMediaEventScheduler}. */
  public static PeriodicMediaEventScheduler proxyProvidePeriodicMediaEventScheduler(AloysiusReporterModule_Dagger instance) {
    return instance.providePeriodicMediaEventScheduler();
  }
}
