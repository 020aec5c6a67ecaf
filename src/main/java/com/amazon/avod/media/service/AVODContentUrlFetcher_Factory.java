/*
 * Dagger factory that builds an AVODContentUrlFetcher from three providers, a profiler, a playback
 * support evaluator and an advertising id collector, using the fetcher's injected constructor.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AVODContentUrlFetcher_Factory implements Factory<AVODContentUrlFetcher> {
  private final Provider<MediaProfiler> mediaProfilerProvider;
  private final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;
  private final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  public AVODContentUrlFetcher_Factory(
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<PlaybackSupportEvaluator> supportEvaluatorProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    this.mediaProfilerProvider = mediaProfilerProvider;
    this.supportEvaluatorProvider = supportEvaluatorProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
  }

  @Override
  public AVODContentUrlFetcher get() {
    // Each get() call creates a new fetcher and asks every provider again, so this factory caches
    // no instance.
    return new AVODContentUrlFetcher(
        mediaProfilerProvider.get(),
        supportEvaluatorProvider.get(),
        advertisingIdCollectorProvider.get());
  }

  /**
   * Static helper that does the same work as the constructor, for generated wiring code.
   */
  public static Factory<AVODContentUrlFetcher> create(
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<PlaybackSupportEvaluator> supportEvaluatorProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    return new AVODContentUrlFetcher_Factory(mediaProfilerProvider,
        supportEvaluatorProvider,
        advertisingIdCollectorProvider);
  }
}
