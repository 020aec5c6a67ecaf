/*
 * Supplies the audio reporter event producer to Dagger's graph by calling the module's provide
 * method. Each get() resolves the event queue from its provider but passes the VolumeManager
 * provider itself to the module, so the module decides when, and whether, a VolumeManager is
 * obtained. The static proxy makes the same call with values the caller supplies.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.volume.VolumeManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link AloysiusReporterModule_Dagger#provideAloysiusAudioReporterEventProducer}. Each get() calls the module again.
 */
public final class AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  /**
   * Kept as a Provider and never resolved in this class; only the module can call get() on it.
   */
  private final Provider<VolumeManager> volumeManagerProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider, Provider<VolumeManager> volumeManagerProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.volumeManagerProvider = volumeManagerProvider;
  }

  @Override
  public MediaEventProducer get() {
    // A null from the module becomes a NullPointerException with this message instead of reaching
    // an injection site.
    return Preconditions.checkNotNull(
        module.provideAloysiusAudioReporterEventProducer(mediaEventQueueProvider.get(), volumeManagerProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider, Provider<VolumeManager> volumeManagerProvider) {
    return new AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory(module, mediaEventQueueProvider, volumeManagerProvider);
  }

  /** Proxies {@link AloysiusReporterModule_Dagger#provideAloysiusAudioReporterEventProducer}. */
  public static MediaEventProducer proxyProvideAloysiusAudioReporterEventProducer(AloysiusReporterModule_Dagger instance, MediaEventQueue mediaEventQueue, Provider<VolumeManager> volumeManagerProvider) {
    // Bypasses the factory: the queue arrives already resolved, while the VolumeManager still
    // comes as a provider, and the result is not null-checked.
    return instance.provideAloysiusAudioReporterEventProducer(mediaEventQueue, volumeManagerProvider);
  }
}
