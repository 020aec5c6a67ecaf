/*
 * Supplies AloysiusInitializer instances to Dagger through the four-argument injecting
 * constructor, drawing each dependency from its own Provider. get() builds a new initializer each
 * time it is called, fetching all four dependencies at that moment. create() is a static shortcut
 * to the constructor.
 */
package com.amazon.avod.media.aloysius;

import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AloysiusInitializer_Factory implements Factory<AloysiusInitializer> {
  private final Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider;

  private final Provider<BatchDispatcherListener> batchDispatcherListenerProvider;

  private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;

  private final Provider<MediaEventQueue> eventQueueProvider;

  public AloysiusInitializer_Factory(
      Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaEventQueue> eventQueueProvider) {
    // The providers are stored, not called, so no dependency is fetched until get().
    this.aloysiusBootstrapLoaderProvider = aloysiusBootstrapLoaderProvider;
    this.batchDispatcherListenerProvider = batchDispatcherListenerProvider;
    this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
    this.eventQueueProvider = eventQueueProvider;
  }

  @Override
  public AloysiusInitializer get() {
    // Nothing is cached here: each call yields a new AloysiusInitializer. Whether the dependencies
    // are shared depends on what each Provider returns.
    return new AloysiusInitializer(
        aloysiusBootstrapLoaderProvider.get(),
        batchDispatcherListenerProvider.get(),
        mediaEventDispatcherProvider.get(),
        eventQueueProvider.get());
  }

  /**
   * Equivalent to calling the constructor, but typed as Factory.
   */
  public static Factory<AloysiusInitializer> create(
      Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaEventQueue> eventQueueProvider) {
    return new AloysiusInitializer_Factory(
        aloysiusBootstrapLoaderProvider,
        batchDispatcherListenerProvider,
        mediaEventDispatcherProvider,
        eventQueueProvider);
  }
}
