/*
 * Gives the dependency injector a way to build PlaybackMediaEventReporters.Factory from seven
 * providers. The static create method captures the providers. Each get call resolves six of them
 * into instances and constructs a new factory through its injectable constructor. The scheduler
 * provider is passed through unresolved, so each reporter set created by that factory draws its
 * scheduler from the provider.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class PlaybackMediaEventReporters_Factory_Factory implements Factory<PlaybackMediaEventReporters.Factory> {
  private final Provider<MediaEventQueue> eventQueueProvider;

  private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;

  /**
   * Kept as a provider and never resolved here, to match the factory constructor, which expects a
   * provider for the scheduler.
   */
  private final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider;

  private final Provider<Set<MediaEventProducer>> producersProvider;

  private final Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider;

  private final Provider<Context> contextProvider;

  private final Provider<BatchDispatcherListener> batchDispatcherListenerProvider;

  /**
   * Stores the providers without checking them. A null provider only surfaces when get
   * dereferences it.
   */
  public PlaybackMediaEventReporters_Factory_Factory(Provider<MediaEventQueue> eventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
      Provider<Set<MediaEventProducer>> producersProvider,
      Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider,
      Provider<Context> contextProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
    this.eventQueueProvider = eventQueueProvider;
    this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
    this.periodicSchedulerProvider = periodicSchedulerProvider;
    this.producersProvider = producersProvider;
    this.aloysiusBootstrapLoaderProvider = aloysiusBootstrapLoaderProvider;
    this.contextProvider = contextProvider;
    this.batchDispatcherListenerProvider = batchDispatcherListenerProvider;
  }

  /**
   * Static entry point used instead of the constructor. It builds a new instance each time it is
   * called.
   */
  public static Factory<PlaybackMediaEventReporters.Factory> create(
      Provider<MediaEventQueue> eventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
      Provider<Set<MediaEventProducer>> producersProvider,
      Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider,
      Provider<Context> contextProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
    return new PlaybackMediaEventReporters_Factory_Factory(eventQueueProvider, mediaEventDispatcherProvider, periodicSchedulerProvider, producersProvider, aloysiusBootstrapLoaderProvider, contextProvider, batchDispatcherListenerProvider);
  }

  @Override
  public PlaybackMediaEventReporters.Factory get() {
    // Six providers are resolved at this call, so each get yields a new factory built from
    // whatever instances they return then. The arguments follow the injectable constructor's
    // order, which differs from the test constructor's.
    return new PlaybackMediaEventReporters.Factory(eventQueueProvider.get(), mediaEventDispatcherProvider.get(), periodicSchedulerProvider, producersProvider.get(), aloysiusBootstrapLoaderProvider.get(), contextProvider.get(), batchDispatcherListenerProvider.get());
  }
}
