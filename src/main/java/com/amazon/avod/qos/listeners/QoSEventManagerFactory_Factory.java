/*
 * Dagger factory for QoSEventManagerFactory. It holds one provider per constructor argument, and
 * each get asks both providers for a value and passes them to the constructor. Keeping a single
 * instance is left to the component that wraps it.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get builds a new QoSEventManagerFactory; the component scopes it.
 */
public final class QoSEventManagerFactory_Factory implements Factory<QoSEventManagerFactory> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<QosEventReporterFactory> eventReporterFactoryProvider;

  public QoSEventManagerFactory_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
  }

  @Override
  public QoSEventManagerFactory get() {
    // Both providers are read on every call rather than at construction, so dependencies resolve
    // lazily. The constructor's null checks reject a provider that yields null.
    return new QoSEventManagerFactory(sharedContextProvider.get(), eventReporterFactoryProvider.get());
  }

  public static Factory<QoSEventManagerFactory> create(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    return new QoSEventManagerFactory_Factory(sharedContextProvider, eventReporterFactoryProvider);
  }
}
