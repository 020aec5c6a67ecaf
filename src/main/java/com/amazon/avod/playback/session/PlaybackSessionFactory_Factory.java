/*
 * Implements Dagger's Factory for PlaybackSessionFactory by holding one javax.inject Provider per
 * constructor parameter and building the object on request. get() resolves eleven of the providers
 * and passes the other four through unresolved: the reporter, URL fetcher, ad plan factory and
 * media-event-reporters factory providers. The target constructor takes those four as Provider and
 * resolves them per session. create wraps a set of providers in this factory, and
 * newPlaybackSessionFactory calls the constructor directly with already-resolved values. This
 * class adds no null checks of its own; every path ends in the PlaybackSessionFactory
 * constructor's checks.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Lives in the same package as PlaybackSessionFactory, which lets it call that class's
 * package-private constructor.
 */
public final class PlaybackSessionFactory_Factory implements Factory<PlaybackSessionFactory> {
  /**
   * Each field stores the provider exactly as passed in; none is resolved until get() runs.
   */
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<ContentSessionFactory> contentSessionFactoryProvider;

  private final Provider<MediaProfiler> profilerProvider;

  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<VideoCacheManager> cacheManagerProvider;

  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<SmoothStreamingVideoPresentationEventReporter> reporterProvider;

  private final Provider<ContentUrlFetcher> urlFetcherProvider;

  private final Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  private final Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider;

  private final Provider<AdPlanFactory> adPlanFactoryProvider;

  private final Provider<AdUriProxy> adUriProxyProvider;

  /**
   * Like the reporter, URL fetcher and ad plan factory providers, this one is forwarded by get()
   * without calling its own get().
   */
  private final Provider<PlaybackMediaEventReporters.Factory>
      playbackMediaEventReportersFactoryProvider;

  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  public PlaybackSessionFactory_Factory(
      final Provider<MediaSystemSharedContext> sharedContextProvider,
      final Provider<ContentSessionFactory> contentSessionFactoryProvider,
      final Provider<MediaProfiler> profilerProvider,
      final Provider<BaseDrmSystem> drmSystemProvider,
      final Provider<VideoCacheManager> cacheManagerProvider,
      final Provider<DownloadService> downloadServiceProvider,
      final Provider<SmoothStreamingVideoPresentationEventReporter> reporterProvider,
      final Provider<ContentUrlFetcher> urlFetcherProvider,
      final Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider,
      final Provider<RendererSchemeController> rendererSchemeControllerProvider,
      final Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider,
      final Provider<AdPlanFactory> adPlanFactoryProvider,
      final Provider<AdUriProxy> adUriProxyProvider,
      final Provider<PlaybackMediaEventReporters.Factory>
          playbackMediaEventReportersFactoryProvider,
      final Provider<QOSCommunicationService> qosCommunicationServiceProvider) {

    // No checks here: a null provider is only detected when get() dereferences it, or, for the
    // four forwarded providers, when the PlaybackSessionFactory constructor null-checks them.
    this.sharedContextProvider = sharedContextProvider;
    this.contentSessionFactoryProvider = contentSessionFactoryProvider;
    this.profilerProvider = profilerProvider;
    this.drmSystemProvider = drmSystemProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.reporterProvider = reporterProvider;
    this.urlFetcherProvider = urlFetcherProvider;
    this.playbackEvaluatorProvider = playbackEvaluatorProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.playerLifecycleWorkflowProvider = playerLifecycleWorkflowProvider;
    this.adPlanFactoryProvider = adPlanFactoryProvider;
    this.adUriProxyProvider = adUriProxyProvider;
    this.playbackMediaEventReportersFactoryProvider = playbackMediaEventReportersFactoryProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
  public PlaybackSessionFactory get() {
    // Arguments are positional and must follow the constructor's parameter order exactly. Eleven
    // are resolved now, so each call takes fresh values from those providers, while four providers
    // are handed over for per-session resolution.
    return new PlaybackSessionFactory(
        sharedContextProvider.get(),
        contentSessionFactoryProvider.get(),
        profilerProvider.get(),
        drmSystemProvider.get(),
        cacheManagerProvider.get(),
        downloadServiceProvider.get(),
        reporterProvider,
        urlFetcherProvider,
        playbackEvaluatorProvider.get(),
        rendererSchemeControllerProvider.get(),
        playerLifecycleWorkflowProvider.get(),
        adPlanFactoryProvider,
        adUriProxyProvider.get(),
        playbackMediaEventReportersFactoryProvider,
        qosCommunicationServiceProvider.get());
  }

  /**
   * Static entry point that only stores the providers; nothing is resolved and no
   * PlaybackSessionFactory is built until get() is called on the returned Factory.
   */
  public static Factory<PlaybackSessionFactory> create(
      final Provider<MediaSystemSharedContext> sharedContextProvider,
      final Provider<ContentSessionFactory> contentSessionFactoryProvider,
      final Provider<MediaProfiler> profilerProvider,
      final Provider<BaseDrmSystem> drmSystemProvider,
      final Provider<VideoCacheManager> cacheManagerProvider,
      final Provider<DownloadService> downloadServiceProvider,
      final Provider<SmoothStreamingVideoPresentationEventReporter> reporterProvider,
      final Provider<ContentUrlFetcher> urlFetcherProvider,
      final Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider,
      final Provider<RendererSchemeController> rendererSchemeControllerProvider,
      final Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider,
      final Provider<AdPlanFactory> adPlanFactoryProvider,
      final Provider<AdUriProxy> adUriProxyProvider,
      final Provider<PlaybackMediaEventReporters.Factory>
          playbackMediaEventReportersFactoryProvider,
      final Provider<QOSCommunicationService> qosCommunicationServiceProvider) {

    // Passes the providers straight through in the order the constructor expects.
    return new PlaybackSessionFactory_Factory(
        sharedContextProvider,
        contentSessionFactoryProvider,
        profilerProvider,
        drmSystemProvider,
        cacheManagerProvider,
        downloadServiceProvider,
        reporterProvider,
        urlFetcherProvider,
        playbackEvaluatorProvider,
        rendererSchemeControllerProvider,
        playerLifecycleWorkflowProvider,
        adPlanFactoryProvider,
        adUriProxyProvider,
        playbackMediaEventReportersFactoryProvider,
        qosCommunicationServiceProvider);
  }

  /**
   * Skips providers for the eleven plain dependencies and builds the factory immediately, so the
   * caller must supply ready instances; the four Provider parameters are still taken as providers.
   */
  public static PlaybackSessionFactory newPlaybackSessionFactory(
      final MediaSystemSharedContext sharedContext,
      final ContentSessionFactory contentSessionFactory,
      final MediaProfiler profiler,
      final BaseDrmSystem drmSystem,
      final VideoCacheManager cacheManager,
      final DownloadService downloadService,
      final Provider<SmoothStreamingVideoPresentationEventReporter> reporterProvider,
      final Provider<ContentUrlFetcher> urlFetcherProvider,
      final PlaybackSupportEvaluator playbackEvaluator,
      final RendererSchemeController rendererSchemeController,
      final PlayerLifecycleWorkflow playerLifecycleWorkflow,
      final Provider<AdPlanFactory> adPlanFactoryProvider,
      final AdUriProxy adUriProxy,
      final Provider<PlaybackMediaEventReporters.Factory>
          playbackMediaEventReportersFactoryProvider,
      final QOSCommunicationService qosCommunicationService) {

    // Same argument order as in get(), so a change to the constructor signature has to be mirrored
    // here, in get(), and in the fields and create parameters.
    return new PlaybackSessionFactory(
        sharedContext,
        contentSessionFactory,
        profiler,
        drmSystem,
        cacheManager,
        downloadService,
        reporterProvider,
        urlFetcherProvider,
        playbackEvaluator,
        rendererSchemeController,
        playerLifecycleWorkflow,
        adPlanFactoryProvider,
        adUriProxy,
        playbackMediaEventReportersFactoryProvider,
        qosCommunicationService);
  }
}
