/*
 * Holds the module and a provider of the QoS reporter factory. Each get pulls a value from that
 * provider at call time and passes it through the module's provides method, which returns it
 * unchanged, so the result is whatever the provider yields.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the EventReporterFactory by passing the provided QosEventReporterFactory to the module's
 * provides method.
 */
public final class QoSModule_Dagger_ProvideEventReporterFactoryFactory implements Factory<EventReporterFactory> {
  /**
   * Module instance whose provides method is called on each get.
   */
  private final QoSModule_Dagger module;
  /**
   * Queried once per get; whether it hands back a shared or a new QosEventReporterFactory is up to
   * the provider.
   */
  private final Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;

  public QoSModule_Dagger_ProvideEventReporterFactoryFactory(
      QoSModule_Dagger module, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider) {
    this.module = module;
    this.qosEventReporterFactoryProvider = qosEventReporterFactoryProvider;
  }

  @Override
  public EventReporterFactory get() {
    // The provides method is not marked @Nullable, so a null result throws NullPointerException
    // with this message instead of reaching the caller.
    return Preconditions.checkNotNull(
        module.provideEventReporterFactory(qosEventReporterFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equal to the constructor; it only stores the module and the provider and calls neither.
   */
  public static Factory<EventReporterFactory> create(
      QoSModule_Dagger module, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider) {
    return new QoSModule_Dagger_ProvideEventReporterFactoryFactory(module, qosEventReporterFactoryProvider);
  }

  /** Proxies {@link QoSModule_Dagger#provideEventReporterFactory(QosEventReporterFactory)}. */
  public static EventReporterFactory proxyProvideEventReporterFactory(
      QoSModule_Dagger instance, QosEventReporterFactory qosEventReporterFactory) {
    // Calls the provides method directly with a reporter factory the caller already holds, without
    // the null check that get applies.
    return instance.provideEventReporterFactory(qosEventReporterFactory);
  }
}
