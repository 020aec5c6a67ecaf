/*
 * Supplies the weblab reporter to Dagger's graph by calling the module's provide method with the
 * event queue taken from its provider on each get(). No instance is kept between calls, and the
 * static proxy makes the same call with a queue passed in directly.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link AloysiusReporterModule_Dagger#provideAloysiusWeblabReporter}. Each get() calls the module again.
 */
public final class AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
  }

  @Override
  public MediaEventProducer get() {
    // Rejects a null from the module with a NullPointerException and this message instead of
    // returning it.
    return Preconditions.checkNotNull(
        module.provideAloysiusWeblabReporter(mediaEventQueueProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider) {
    return new AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory(module, mediaEventQueueProvider);
  }

  /** Proxies {@link AloysiusReporterModule_Dagger#provideAloysiusWeblabReporter}. */
  public static MediaEventProducer proxyProvideAloysiusWeblabReporter(AloysiusReporterModule_Dagger instance, MediaEventQueue mediaEventQueue) {
    // Calls the module directly; unlike get(), the result is not checked for null here.
    return instance.provideAloysiusWeblabReporter(mediaEventQueue);
  }
}
