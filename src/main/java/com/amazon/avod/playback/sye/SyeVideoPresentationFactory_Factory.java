/*
 * Supplies SyeVideoPresentationFactory instances to dependency injection. get builds a new factory
 * each time through the three-argument constructor, pulling each dependency from its Provider at
 * that moment, so the singletons that constructor fills in are read then too. create only wraps
 * the three providers without calling any of them.
 */
package com.amazon.avod.playback.sye;

import android.content.Context;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyeVideoPresentationFactory_Factory implements Factory<SyeVideoPresentationFactory> {
  private final Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider;

  private final Provider<Context> contextProvider;

  private final Provider<EventReporterFactory> qosReporterFactoryProvider;

  public SyeVideoPresentationFactory_Factory(
      Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider,
      Provider<Context> contextProvider,
      Provider<EventReporterFactory> qosReporterFactoryProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
    this.contextProvider = contextProvider;
    this.qosReporterFactoryProvider = qosReporterFactoryProvider;
  }

  @Override
  public SyeVideoPresentationFactory get() {
    // Each call returns a new instance; nothing is cached here.
    return new SyeVideoPresentationFactory(
        reporterFactoryProvider.get(), contextProvider.get(), qosReporterFactoryProvider.get());
  }

  public static Factory<SyeVideoPresentationFactory> create(
      Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider,
      Provider<Context> contextProvider,
      Provider<EventReporterFactory> qosReporterFactoryProvider) {
    return new SyeVideoPresentationFactory_Factory(
        reporterFactoryProvider, contextProvider, qosReporterFactoryProvider);
  }
}
