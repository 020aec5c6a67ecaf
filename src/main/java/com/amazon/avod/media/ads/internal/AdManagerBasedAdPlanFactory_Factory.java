/*
 * Supplies AdManagerBasedAdPlanFactory instances for Dagger: it keeps one Provider for each
 * parameter of the injected constructor. Each get() pulls a value from every provider and builds a
 * new factory from them.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdManagerBasedAdPlanFactory_Factory implements Factory<AdManagerBasedAdPlanFactory> {
  /**
   * One provider per constructor dependency, listed in the same order as the constructor
   * parameters.
   */
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider;

  private final Provider<AdUriProxy> adUriProxyProvider;

  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider;

  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  private final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  /**
   * Only stores the providers; none is queried until get() is called, so the dependencies are
   * resolved lazily.
   */
  public AdManagerBasedAdPlanFactory_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider,
      Provider<AdUriProxy> adUriProxyProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.videoPresentationFactoryProvider = videoPresentationFactoryProvider;
    this.adUriProxyProvider = adUriProxyProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.playbackSupportEvaluatorProvider = playbackSupportEvaluatorProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
  }

  /**
   * Returns a new instance on every call, since nothing is cached here. The providers are queried
   * in constructor-parameter order, so whether a dependency is shared depends on how its provider
   * scopes it.
   */
  @Override
  public AdManagerBasedAdPlanFactory get() {
    return new AdManagerBasedAdPlanFactory(
        sharedContextProvider.get(),
        videoPresentationFactoryProvider.get(),
        adUriProxyProvider.get(),
        downloadServiceProvider.get(),
        playbackSupportEvaluatorProvider.get(),
        qosCommunicationServiceProvider.get(),
        advertisingIdCollectorProvider.get());
  }

  /**
   * Static entry point that only wraps the given providers in a new factory; it behaves the same
   * as calling the public constructor.
   */
  public static Factory<AdManagerBasedAdPlanFactory> create(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider,
      Provider<AdUriProxy> adUriProxyProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    return new AdManagerBasedAdPlanFactory_Factory(
        sharedContextProvider,
        videoPresentationFactoryProvider,
        adUriProxyProvider,
        downloadServiceProvider,
        playbackSupportEvaluatorProvider,
        qosCommunicationServiceProvider,
        advertisingIdCollectorProvider);
  }
}
