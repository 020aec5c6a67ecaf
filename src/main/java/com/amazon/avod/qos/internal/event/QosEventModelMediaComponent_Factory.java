/*
 * Dagger factory that builds a QosEventModelMediaComponent through its injected constructor,
 * taking the report client from the provider each time get is called.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.qos.internal.service.ReportEventServiceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QosEventModelMediaComponent_Factory implements Factory<QosEventModelMediaComponent> {
  private final Provider<ReportEventServiceClient> reportEventServiceClientProvider;

  public QosEventModelMediaComponent_Factory(
      Provider<ReportEventServiceClient> reportEventServiceClientProvider) {
    this.reportEventServiceClientProvider = reportEventServiceClientProvider;
  }

  @Override
  public QosEventModelMediaComponent get() {
    // Each call creates a new component with new batched and immediate factories.
    return new QosEventModelMediaComponent(reportEventServiceClientProvider.get());
  }

  /**
   * Static entry point equivalent to calling the constructor.
   */
  public static Factory<QosEventModelMediaComponent> create(
      Provider<ReportEventServiceClient> reportEventServiceClientProvider) {
    return new QosEventModelMediaComponent_Factory(reportEventServiceClientProvider);
  }
}
