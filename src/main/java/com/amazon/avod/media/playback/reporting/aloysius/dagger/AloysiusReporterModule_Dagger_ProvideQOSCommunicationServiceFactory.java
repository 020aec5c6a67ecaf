/*
 * Supplies the QOS communication service to Dagger's graph from a module method without inputs.
 * The factory holds just the module and asks it again on every get(), while the static proxy calls
 * the same method on a module the caller supplies.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for {@link AloysiusReporterModule_Dagger#provideQOSCommunicationService}. Each get() calls the module again.
 */
public final class AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory implements Factory<QOSCommunicationService> {
  private final AloysiusReporterModule_Dagger module;

  public AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory(AloysiusReporterModule_Dagger module) {
    this.module = module;
  }

  @Override
  public QOSCommunicationService get() {
    // Turns a null from the module into a NullPointerException with this message, so an injection
    // site never receives null.
    return Preconditions.checkNotNull(
        module.provideQOSCommunicationService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<QOSCommunicationService> create(AloysiusReporterModule_Dagger module) {
    return new AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory(module);
  }

  /** Proxies {@link AloysiusReporterModule_Dagger#provideQOSCommunicationService}. */
  public static QOSCommunicationService proxyProvideQOSCommunicationService(AloysiusReporterModule_Dagger instance) {
    return instance.provideQOSCommunicationService();
  }
}
