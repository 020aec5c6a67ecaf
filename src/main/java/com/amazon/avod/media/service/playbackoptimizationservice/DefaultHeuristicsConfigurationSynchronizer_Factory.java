/*
 * Keeps the provider rather than its value, so get() asks the provider each time; create() builds
 * a new factory per call.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link DefaultHeuristicsConfigurationSynchronizer}. Each get() builds a new instance from the providers.
 */
public final class DefaultHeuristicsConfigurationSynchronizer_Factory implements Factory<DefaultHeuristicsConfigurationSynchronizer> {
  private final Provider<EventReporterFactory> eventReporterFactoryProvider;

  public DefaultHeuristicsConfigurationSynchronizer_Factory(Provider<EventReporterFactory> eventReporterFactoryProvider) {
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
  }

  @Override
  public DefaultHeuristicsConfigurationSynchronizer get() {
    // Whether instances share one EventReporterFactory depends on the provider's scope, not on
    // this factory.
    return new DefaultHeuristicsConfigurationSynchronizer(eventReporterFactoryProvider.get());
  }

  /**
   * No arguments are checked, so a null provider fails only at the first get().
   */
  public static Factory<DefaultHeuristicsConfigurationSynchronizer> create(Provider<EventReporterFactory> eventReporterFactoryProvider) {
    return new DefaultHeuristicsConfigurationSynchronizer_Factory(eventReporterFactoryProvider);
  }
}
