/*
 * Supplies the display reporter to Dagger's graph by calling the module's provide method. Each
 * get() resolves both the event queue and the Android Context from their providers just before the
 * call, so the module sees whatever instances those providers give out at that moment. The static
 * proxy makes the same call with values the caller already holds.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link AloysiusReporterModule_Dagger#provideAloysiusDisplayReporter}. Each get() calls the module again.
 */
public final class AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<Context> contextProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaEventProducer get() {
    // The queue is resolved before the Context, since Java evaluates arguments left to right; a
    // null from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideAloysiusDisplayReporter(mediaEventQueueProvider.get(), contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only wraps the arguments; no provider is called until get().
   */
  public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider, Provider<Context> contextProvider) {
    return new AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory(module, mediaEventQueueProvider, contextProvider);
  }

  /** Proxies {@link AloysiusReporterModule_Dagger#provideAloysiusDisplayReporter}. */
  public static MediaEventProducer proxyProvideAloysiusDisplayReporter(AloysiusReporterModule_Dagger instance, MediaEventQueue mediaEventQueue, Context context) {
    return instance.provideAloysiusDisplayReporter(mediaEventQueue, context);
  }
}
