/*
 * Wraps one provider of the QoS reporter factory and reads it only inside get, not at
 * construction, so each reporter receives whatever the provider gives at that moment.
 */
package com.amazon.avod.qos;

import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get builds a new SimpleVideoPresentationEventReporter.
 */
public final class SimpleVideoPresentationEventReporter_Factory implements Factory<SimpleVideoPresentationEventReporter> {
  private final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public SimpleVideoPresentationEventReporter_Factory(Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public SimpleVideoPresentationEventReporter get() {
    return new SimpleVideoPresentationEventReporter(reporterFactoryProvider.get());
  }

  /**
   * Equal to the constructor; the provider is stored here, not called.
   */
  public static Factory<SimpleVideoPresentationEventReporter> create(
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    return new SimpleVideoPresentationEventReporter_Factory(reporterFactoryProvider);
  }
}
