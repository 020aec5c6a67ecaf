/*
 * Supplies BatchDispatcherListener instances for dependency injection, resolving the set of media
 * event producers from its provider on each get call.
 */
package com.amazon.avod.media.events;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class BatchDispatcherListener_Factory implements Factory<BatchDispatcherListener> {
  private final Provider<Set<MediaEventProducer>> mediaEventProducersProvider;

  public BatchDispatcherListener_Factory(
      Provider<Set<MediaEventProducer>> mediaEventProducersProvider) {
    this.mediaEventProducersProvider = mediaEventProducersProvider;
  }

  @Override
  public BatchDispatcherListener get() {
    // Creates a new listener on each call and passes the set exactly as the provider returns it.
    return new BatchDispatcherListener(mediaEventProducersProvider.get());
  }

  public static Factory<BatchDispatcherListener> create(
      Provider<Set<MediaEventProducer>> mediaEventProducersProvider) {
    return new BatchDispatcherListener_Factory(mediaEventProducersProvider);
  }
}
