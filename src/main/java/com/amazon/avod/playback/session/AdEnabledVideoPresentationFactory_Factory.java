/*
 * Supplies AdEnabledVideoPresentationFactory instances to Dagger by holding one Provider per
 * constructor dependency and building a new presentation factory on each get call. The work is
 * split in two: create or the constructor only store the providers, and get later resolves them,
 * so dependencies are looked up when an instance is requested rather than when the factory is
 * wired.
 */
package com.amazon.avod.playback.session;

import android.content.Context;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.framework.volume.VolumeManager;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class AdEnabledVideoPresentationFactory_Factory implements Factory<AdEnabledVideoPresentationFactory> {
  private final Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;

  private final Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider;

  private final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider;

  private final Provider<AdPlanFactory> adPlanFactoryProvider;

  private final Provider<VolumeManager> volumeManagerProvider;

  private final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  private final Provider<ExecutorService> executorProvider;

  private final Provider<AdUriProxy> adUriProxyProvider;

  private final Provider<Context> contextProvider;

  /**
   * Only stores the providers and invokes none of them, so building this object creates no
   * dependency.
   */
  public AdEnabledVideoPresentationFactory_Factory(
      Provider<PlaybackSessionFactory> playbackSessionFactoryProvider,
      Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider,
      Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider,
      Provider<AdPlanFactory> adPlanFactoryProvider,
      Provider<VolumeManager> volumeManagerProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider,
      Provider<ExecutorService> executorProvider,
      Provider<AdUriProxy> adUriProxyProvider,
      Provider<Context> contextProvider) {  
    this.playbackSessionFactoryProvider = playbackSessionFactoryProvider;
    this.amazonVideoPlayerFactoryProvider = amazonVideoPlayerFactoryProvider;
    this.adEnabledVideoPlayerProvider = adEnabledVideoPlayerProvider;
    this.adPlanFactoryProvider = adPlanFactoryProvider;
    this.volumeManagerProvider = volumeManagerProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
    this.executorProvider = executorProvider;
    this.adUriProxyProvider = adUriProxyProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AdEnabledVideoPresentationFactory get() {  
    // Six dependencies are resolved here through Provider.get, but the providers for the video
    // player, ad plan factory and volume manager are passed on unresolved.
    // AdEnabledVideoPresentationFactory can then fetch those objects itself whenever it needs
    // them. Whether each fetch yields a new or a shared object depends on how each type is bound.
    // Passing a resolved value for one of these instead would require the constructor to take the
    // instance type.
    return new AdEnabledVideoPresentationFactory(
        playbackSessionFactoryProvider.get(), 
        amazonVideoPlayerFactoryProvider.get(), 
        adEnabledVideoPlayerProvider, 
        adPlanFactoryProvider, 
        volumeManagerProvider, 
        advertisingIdCollectorProvider.get(), 
        executorProvider.get(), 
        adUriProxyProvider.get(), 
        contextProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, returning the instance typed as Factory so
   * callers depend only on the interface.
   */
  public static Factory<AdEnabledVideoPresentationFactory> create(
      Provider<PlaybackSessionFactory> playbackSessionFactoryProvider,
      Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider,
      Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider,
      Provider<AdPlanFactory> adPlanFactoryProvider,
      Provider<VolumeManager> volumeManagerProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider,
      Provider<ExecutorService> executorProvider,
      Provider<AdUriProxy> adUriProxyProvider,
      Provider<Context> contextProvider) {  
    return new AdEnabledVideoPresentationFactory_Factory(
        playbackSessionFactoryProvider, 
        amazonVideoPlayerFactoryProvider, 
        adEnabledVideoPlayerProvider, 
        adPlanFactoryProvider, 
        volumeManagerProvider, 
        advertisingIdCollectorProvider, 
        executorProvider, 
        adUriProxyProvider, 
        contextProvider);
  }
}
