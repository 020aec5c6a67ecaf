/*
 * Builds the media system's object graph with Dagger. A Builder gathers the module instances, and
 * the constructor wires every binding into Provider fields in two passes. The public getters and
 * injectMediaSystem then hand the objects out. A provider wrapped in DoubleCheck creates its
 * object once per component and returns that object on every later get(); any other provider runs
 * its factory again on each get(). One chain runs from a database helper through the DAOs, event
 * queue and dispatcher to the event producers. Another runs from the content stores through the
 * content session factories, DRM and cache manager, and the video presentation factories close a
 * cycle through the ad plan factory.
 */
package com.amazon.avod.media;

import android.content.Context;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.CompositeContentSessionFactory_Factory;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.DashMiyagiContentSessionFactory;
import com.amazon.avod.content.DashMiyagiContentSessionFactory_Factory;
import com.amazon.avod.content.SmoothStreamingDashHeuristicsContentSesionFactory;
import com.amazon.avod.content.SmoothStreamingDashHeuristicsContentSesionFactory_Factory;
import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.content.guice.ContentModule_Dagger;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideManifestComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideMemoryAllocatorFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideNetworkHistoryManagerFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvidesMediaComponentFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore_Factory;
import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmLicenseCleaner;
import com.amazon.avod.drm.DrmLicenseCleaner_Factory;
import com.amazon.avod.drm.DrmModule_Dagger;
import com.amazon.avod.drm.DrmModule_Dagger_ProvideBaseDrmSystemFactory;
import com.amazon.avod.drm.DrmModule_Dagger_ProvideLicenseCleanerFactory;
import com.amazon.avod.drm.playready.DrmSystemImpl;
import com.amazon.avod.drm.playready.DrmSystemImpl_Factory;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdPlanFactory;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdPlanFactory_Factory;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.AdUriProxy_Factory;
import com.amazon.avod.media.aloysius.AloysiusInitializer;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger_ProvideCacheManagerFactory;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;
import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager_Factory;
import com.amazon.avod.media.download.DownloadModule_Dagger;
import com.amazon.avod.media.download.DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory;
import com.amazon.avod.media.download.DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.BatchDispatcherListener_Factory;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventDAOFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventQueueFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportClientFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportDAOFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedContext_Factory;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader_Factory;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager_Factory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.AndroidPlatform_Factory;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory_Factory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.framework.volume.VolumeManager_Factory;
import com.amazon.avod.media.guice.MediaModule_Dagger;
import com.amazon.avod.media.guice.MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAppContextFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideContentUrlFetcherFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideDownloadServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideExecutorServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideExternalDevicesFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideFileSystemFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideMediaProfilerFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideWidevineLicensingServiceFactory;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPlayer;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerDiagnosticsController;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerDiagnosticsController_Factory;
import com.amazon.avod.media.playback.android.AndroidVideoPlayer_Factory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPlayer;
import com.amazon.avod.media.playback.image.ImageVideoPlayerDiagnosticsController;
import com.amazon.avod.media.playback.image.ImageVideoPlayerDiagnosticsController_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPlayer_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters_Factory_Factory;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters_Factory_Factory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.RendererSchemeController_Factory;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import com.amazon.avod.media.service.AVODContentUrlFetcher_Factory;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService_Factory;
import com.amazon.avod.media.service.WidevineAvodLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService_Factory;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer_Factory;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.BatteryInfoProvider_Factory;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory_Factory;
import com.amazon.avod.playback.session.AmazonVideoPlayerFactory;
import com.amazon.avod.playback.session.AmazonVideoPlayerFactory_Factory;
import com.amazon.avod.playback.session.PlaybackSessionFactory;
import com.amazon.avod.playback.session.PlaybackSessionFactory_Factory;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow_Factory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory;
import com.amazon.avod.playback.smoothstream.SmoothStreamModule_Dagger;
import com.amazon.avod.playback.smoothstream.SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory;
import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;
import com.amazon.avod.playback.sye.SyeVideoPresentationFactory_Factory;
import com.amazon.avod.qos.QoSModule_Dagger;
import com.amazon.avod.qos.QoSModule_Dagger_ProvideEventModelMediaComponentFactory;
import com.amazon.avod.qos.QoSModule_Dagger_ProvideEventReporterFactoryFactory;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter_Factory;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter_Factory;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent_Factory;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient_Factory;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory_Factory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory_Factory;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashContentSessionFactory_Factory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory_Factory;
import com.amazon.avod.smoothstream.DashModule_Dagger;
import com.amazon.avod.smoothstream.DashModule_Dagger_ProvideDashNativeLibraryFactory;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * One component instance owns one set of memoized objects. Two components built from the same
 * Builder share its module objects, but each creates its own singletons the first time they are
 * requested.
 */
public final class DaggerMediaSystem_MediaSystemComponent implements MediaSystem.MediaSystemComponent {
  /**
   * The module fields kept here are read by the private helpers and public getters after
   * construction. mediaModule_Dagger is copied at the start of initialize. The adaptive streaming,
   * QoS, reporter and content modules are copied at its end, and the DASH and smooth-stream
   * modules in initialize2. The event, DRM, caching, ad and download modules are read straight
   * from the Builder while wiring and are never stored.
   */
  private MediaModule_Dagger mediaModule_Dagger;

  private AdaptiveStreamingModule_Dagger adaptiveStreamingModule_Dagger;

  private QoSModule_Dagger qoSModule_Dagger;

  private AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger;

  private ContentModule_Dagger contentModule_Dagger;

  /**
   * dashModule_Dagger is assigned only in initialize2, as is smoothStreamModule_Dagger below it.
   * getSetOfLoadableNativeLibrary reads both, so it only gives usable results on a fully
   * constructed component, which is when injectMediaSystem can first be called.
   */
  private DashModule_Dagger dashModule_Dagger;

  private SmoothStreamModule_Dagger smoothStreamModule_Dagger;

  /**
   * The shared context is the root that most bindings depend on. It is memoized, so getContext,
   * both players, the content session factories and getMediaSystemSharedContext all see the same
   * object.
   */
  private Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

  /**
   * Not memoized: each get() asks MediaModule_Dagger again for the app context, taken from the
   * single shared context.
   */
  private Provider<Context> provideAppContextProvider;

  /**
   * The DB helper, both DAOs, the queue, the report client, the dispatcher services and the
   * scheduled executor are all memoized. Every producer, the dispatcher and the bootstrap loader
   * therefore work on one queue backed by one database helper.
   */
  private Provider<DBOpenHelperSupplier> provideDBOpenHelperSupplierProvider;

  private Provider<MediaEventDAO> provideMediaEventDAOProvider;

  private Provider<MediaEventQueue> provideMediaEventQueueProvider;

  private Provider<MediaReportDAO> provideMediaReportDAOProvider;

  private Provider<MediaReportClient> provideMediaReportClientProvider;

  private Provider<MediaReportDispatcherServices> provideMediaReportDispatcherServicesProvider;

  private Provider<ScheduledExecutorService> provideScheduledExecutorServiceProvider;

  /**
   * Returns a new AndroidPlatform on every call, wrapping the current app context.
   * getExternalDevices and getFileSystem each call it and receive separate instances, and
   * androidPlatformProvider is not memoized either.
   */
  private AndroidPlatform getAndroidPlatform() {
    return new AndroidPlatform(getContext());
  }

  private Provider<AndroidPlatform> androidPlatformProvider;

  private Provider<ExternalDevices> provideExternalDevicesProvider;

  /**
   * A Provider whose product is itself a BatteryInfoProvider. It is not memoized, so each
   * QosEventReporterFactory built through qosEventReporterFactoryProvider gets a fresh one.
   */
  private Provider<BatteryInfoProvider> batteryInfoProvider;

  /**
   * Not memoized: each consumer that calls get() receives its own QosEventReporterFactory.
   * Consumers include the dispatcher, the SimpleVideoPresentationEventReporter, the cache manager
   * and the download license manager. Each factory sits over the shared context, fresh external
   * devices and fresh battery info. A memoized consumer such as the dispatcher asks only once, so
   * it keeps a single factory.
   */
  private Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;

  private Provider<MediaEventDispatcher> provideMediaEventDispatcherProvider;

  private Provider<PeriodicMediaEventScheduler> providePeriodicMediaEventSchedulerProvider;

  /**
   * Builds a new network reporter producer on each call, over the shared event queue. If the
   * module returns null, Preconditions.checkNotNull turns that into a NullPointerException
   * carrying the given message rather than letting null into the producer set.
   */
  private MediaEventProducer getMediaEventProducer() {
    return Preconditions.checkNotNull(
        aloysiusReporterModule_Dagger.provideAloysiusNetworkReporterEventProducer(
            provideMediaEventQueueProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The network, device, display and weblab producer providers are plain factories, so each get()
   * yields a new producer. Only the audio producer provider below is wrapped in DoubleCheck and
   * shared.
   */
  private Provider<MediaEventProducer> provideAloysiusNetworkReporterEventProducerProvider;

  private Provider<VolumeManager> volumeManagerProvider;

  private Provider<MediaEventProducer> provideAloysiusAudioReporterEventProducerProvider;

  /**
   * Device reporter producer, built anew on each call from the shared queue and the current app
   * context, with the same null check as getMediaEventProducer.
   */
  private MediaEventProducer getMediaEventProducer2() {
    return Preconditions.checkNotNull(
        aloysiusReporterModule_Dagger.provideAloysiusDeviceReporterEventProducer(
            provideMediaEventQueueProvider.get(), getContext()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  private Provider<MediaEventProducer> provideAloysiusDeviceReporterEventProducerProvider;

  /**
   * Display reporter producer, built the same way: a new object per call from the shared queue and
   * app context.
   */
  private MediaEventProducer getMediaEventProducer3() {
    return Preconditions.checkNotNull(
        aloysiusReporterModule_Dagger.provideAloysiusDisplayReporter(
            provideMediaEventQueueProvider.get(), getContext()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  private Provider<MediaEventProducer> provideAloysiusDisplayReporterProvider;

  /**
   * Weblab reporter producer: a new object per call, taking only the shared queue.
   */
  private MediaEventProducer getMediaEventProducer4() {
    return Preconditions.checkNotNull(
        aloysiusReporterModule_Dagger.provideAloysiusWeblabReporter(
            provideMediaEventQueueProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  private Provider<MediaEventProducer> provideAloysiusWeblabReporterProvider;

  /**
   * Each get() calls all five producer providers and gathers the results into a new set. Four of
   * the members are fresh on every call; only the audio producer is the same object in every set.
   */
  private Provider<Set<MediaEventProducer>> setOfMediaEventProducerProvider;

  /**
   * Memoized bootstrap loader, built from the report client, queue, dispatcher, dispatcher
   * services and scheduled executor, so all reporter factories share one loader.
   */
  private Provider<AloysiusBootstrapLoader> provideAppBootstrapLoaderProvider;

  /**
   * Not memoized: each get() builds a BatchDispatcherListener over a freshly assembled producer
   * set.
   */
  private Provider<BatchDispatcherListener> batchDispatcherListenerProvider;

  /**
   * Not memoized. Each get() builds a new SyeAloysiusReporters.Factory from the shared queue,
   * dispatcher and bootstrap loader, the producer set, the app context and a batch listener. It is
   * read only by the Sye presentation factory.
   */
  private Provider<SyeAloysiusReporters.Factory> factoryProvider;

  private Provider<EventReporterFactory> provideEventReporterFactoryProvider;

  /**
   * Plain factory. The memoized FirstMatchVideoPresentationFactory asks it for an instance once
   * and keeps it outside the set of other presentation factories.
   */
  private Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider;

  /**
   * Image playback chain: the player, the event reporter exposed through
   * AdaptiveStreamingModule_Dagger, the diagnostics controller and the presentation factory. The
   * last one is exposed as a VideoPresentationFactory member of the presentation set. None of
   * these providers is memoized.
   */
  private Provider<ImageVideoPlayer> imageVideoPlayerProvider;

  private Provider<SimpleVideoPresentationEventReporter>
      simpleVideoPresentationEventReporterProvider;

  private Provider<VideoPresentationEventReporter> provideVideoPresentationEventReporterProvider;

  private Provider<ImageVideoPlayerDiagnosticsController>
      imageVideoPlayerDiagnosticsControllerProvider;

  private Provider<ImageVideoPresentationFactory> imageVideoPresentationFactoryProvider;

  private Provider<VideoPresentationFactory> provideImageVideoPresentationFactoryProvider;

  /**
   * Memoized. One QOSCommunicationService reaches the Android player, the ad URI proxy, the ad
   * plan factory and the playback session factory.
   */
  private Provider<QOSCommunicationService> provideQOSCommunicationServiceProvider;

  /**
   * Android playback chain, parallel to the image chain: the player over the shared context and
   * QoS service, the diagnostics controller, and the presentation factory. The presentation
   * factory is exposed as a second VideoPresentationFactory set member.
   */
  private Provider<AndroidVideoPlayer> androidVideoPlayerProvider;

  private Provider<AndroidVideoPlayerDiagnosticsController>
      androidVideoPlayerDiagnosticsControllerProvider;

  private Provider<AndroidVideoPresentationFactory> androidVideoPresentationFactoryProvider;

  private Provider<VideoPresentationFactory> provideAndroidVideoPresentationFactoryProvider;

  /**
   * Both network history providers are memoized. The module binding exposes the single
   * MultiNetworkHistoryManager as the NetworkHistoryManager that all four content session
   * factories share.
   */
  private Provider<MultiNetworkHistoryManager> multiNetworkHistoryManagerProvider;

  private Provider<NetworkHistoryManager> provideNetworkHistoryManagerProvider;

  private Provider<DownloadService> provideDownloadServiceProvider;

  private Provider<FileSystem> provideFileSystemProvider;

  private Provider<MediaProfiler> provideMediaProfilerProvider;

  /**
   * Memoized native library loader. The same loader reaches the memory allocator, the content
   * session factories, the cache manager and, through injectMediaSystem2, the MediaSystem itself.
   */
  private Provider<PlaybackNativeLibrariesLoader> playbackNativeLibrariesLoaderProvider;

  private Provider<MemoryAllocator> provideMemoryAllocatorProvider;

  private Provider<ExecutorService> provideExecutorServiceProvider;

  /**
   * Memoized file-backed store. It is the shared base of the memory-backed, single-file and
   * composite stores and of every content session factory, and initialize2 also exposes it as a
   * MediaComponent.
   */
  private Provider<FileBackedContentStore> provideFileBackedComponentContentStoreProvider;

  private Provider<MemoryBackedContentStore> provideMemoryBackedComponentContentStoreProvider;

  private Provider<DynamicManifestContentStore> provideManifestComponentContentStoreProvider;

  /**
   * Not memoized: each get() combines the same three memoized component stores into a new
   * composite.
   */
  private Provider<CompositeSmoothStreamingContentStore>
      compositeSmoothStreamingContentStoreProvider;

  /**
   * The SmoothStreamingContentStore binding over the composite. Neither it nor the composite is
   * memoized, so it is resolved again each time a new consumer is created.
   */
  private Provider<SmoothStreamingContentStore> provideSmoothStreamingContentStoreProvider;

  private Provider<RendererSchemeController> rendererSchemeControllerProvider;

  private Provider<SingleFileContentStore> provideSingleFileComponentContentStoreProvider;

  /**
   * Four content session factories, combined by compositeContentSessionFactoryProvider. All of
   * them share the network history, shared context, download service, file system, profiler,
   * stores, loader and renderer scheme controller.
   */
  private Provider<DashContentSessionFactory> dashContentSessionFactoryProvider;

  /**
   * The only one of the four content session factories that is not memoized. The composite is
   * memoized, so in practice it is still created once per component.
   */
  private Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider;

  private Provider<SmoothStreamingDashHeuristicsContentSesionFactory>
      smoothStreamingDashHeuristicsContentSesionFactoryProvider;

  private Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider;

  private Provider<DefaultHeuristicsConfigurationSynchronizer>
      defaultHeuristicsConfigurationSynchronizerProvider;

  /**
   * Memoized composite over the four content session factories and the heuristics synchronizer.
   * AdaptiveStreamingModule_Dagger exposes it as the ContentSessionFactory.
   */
  private Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider;

  private Provider<ContentSessionFactory> provideContentSessionFactoryProvider;

  private Provider<PlaybackSupportEvaluator> providePlaybackSupportEvaluatorProvider;

  /**
   * Each licensing service is a plain factory wrapped by a memoized module binding, so one
   * PlayReady and one Widevine licensing service exist per component.
   */
  private Provider<PlayReadyAvodLicensingService> playReadyAvodLicensingServiceProvider;

  private Provider<PlayReadyLicensingService> providePlayReadyLicensingServiceProvider;

  private Provider<WidevineAvodLicensingService> widevineAvodLicensingServiceProvider;

  private Provider<WidevineLicensingService> provideWidevineLicensingServiceProvider;

  /**
   * Memoized DRM implementation. It is exposed as BaseDrmSystem through DrmModule_Dagger and
   * shared by the cache manager, the download executor and license manager, the playback session
   * factory and the license cleaner.
   */
  private Provider<DrmSystemImpl> drmSystemImplProvider;

  private Provider<BaseDrmSystem> provideBaseDrmSystemProvider;

  /**
   * ContentStore binding, taking the same non-memoized composite as the
   * SmoothStreamingContentStore binding. Each resolution can therefore wrap a different composite
   * over the same three stores.
   */
  private Provider<ContentStore> provideContentStoreProvider;

  private Provider<QoSEventManagerFactory> qoSEventManagerFactoryProvider;

  /**
   * Memoized advertising id collector, shared by the URL fetcher, the ad plan factory and the
   * ad-enabled presentation factory.
   */
  private Provider<AdvertisingIdCollector> provideAdIdProvider;

  private Provider<AVODContentUrlFetcher> aVODContentUrlFetcherProvider;

  private Provider<ContentUrlFetcher> provideContentUrlFetcherProvider;

  /**
   * Memoized client cache config, read by the cache manager and returned by getClientCacheConfig.
   */
  private Provider<ClientCacheConfig> providePlaybackClientsConfigProvider;

  private Provider<PrioritizingVideoCacheManager> prioritizingVideoCacheManagerProvider;

  /**
   * Memoized cache manager binding over the memoized PrioritizingVideoCacheManager.
   * getVideoCacheManager and the playback session factory get the same object.
   */
  private Provider<VideoCacheManager> provideCacheManagerProvider;

  private Provider<SmoothStreamingVideoPresentationEventReporter>
      smoothStreamingVideoPresentationEventReporterProvider;

  private Provider<PlayerLifecycleConfig> providePlayerLifecycleConfigProvider;

  private Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider;

  private Provider<AdManagerBasedAdPlanFactory> adManagerBasedAdPlanFactoryProvider;

  /**
   * This field first holds a DelegateFactory placeholder. Near the end of initialize it is
   * overwritten with the real memoized provider, and the placeholder is pointed at that provider.
   */
  private Provider<FirstMatchVideoPresentationFactory> firstMatchVideoPresentationFactoryProvider;

  private Provider<AdUriProxy> adUriProxyProvider;

  private Provider<AdPlanFactory> provideAdPlanFactoryProvider;

  /**
   * Provider of PlaybackMediaEventReporters.Factory, built from the same inputs as the Sye factory
   * provider. It is passed only to the playback session factory.
   */
  private Provider<PlaybackMediaEventReporters.Factory> factoryProvider2;

  /**
   * Memoized playback session factory. It depends on the ad plan factory, which points back to the
   * FirstMatch presentation factory, so it is part of the cycle that the DelegateFactory breaks.
   */
  private Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;

  private Provider<AndroidLockFactory> androidLockFactoryProvider;

  private Provider<PowerManagementLockFactory> providePowerManagementLockFactoryProvider;

  private Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider;

  /**
   * Ad-enabled player binding with no dependencies and no memoization: each get() asks the module
   * for a player again.
   */
  private Provider<AdEnabledVideoPlayer> provideAdEnabledVideoPlayerProvider;

  private Provider<AdEnabledVideoPresentationFactory> adEnabledVideoPresentationFactoryProvider;

  private Provider<VideoPresentationFactory> provideAdEnabledVideoPresentationFactoryProvider;

  /**
   * Provider of the set of three non-Sye presentation factories. Each get() asks each member
   * provider for an instance again.
   */
  private Provider<Set<VideoPresentationFactory>> setOfVideoPresentationFactoryProvider;

  private Provider<ConfigurablePlaybackSupportEvaluator>
      provideConfigurablePlaybackSupportEvaluatorProvider;

  private Provider<DownloadExecutorFactory> provideDownloadExecutorFactoryProvider;

  private Provider<DownloadLicenseManager> provideDownloadLicenseManagerProvider;

  /**
   * The four MediaComponent sources (QoS event model, license cleaner, heuristics synchronizer and
   * file-backed store) are wired in initialize2 and gathered by setOfMediaComponentProvider.
   */
  private Provider<QosEventModelMediaComponent> qosEventModelMediaComponentProvider;

  private Provider<MediaComponent> provideEventModelMediaComponentProvider;

  private Provider<DrmLicenseCleaner> drmLicenseCleanerProvider;

  private Provider<MediaComponent> provideLicenseCleanerProvider;

  private Provider<MediaComponent> getHeuristicsConfigurationSynchronizerAsMediaComponentProvider;

  private Provider<MediaComponent> providesMediaComponentProvider;

  private Provider<Set<MediaComponent>> setOfMediaComponentProvider;

  /**
   * Runs the two wiring passes in order. initialize2 reads providers that initialize creates: the
   * base DRM system, the PlayReady licensing service, the executor service, the heuristics
   * synchronizer and the file-backed store. Reversing the calls would hand null fields to its
   * factories.
   */
  private DaggerMediaSystem_MediaSystemComponent(Builder builder) {  
    initialize(builder);
    initialize2(builder);
  }

  /**
   * Entry point. adaptiveStreamingModule_Dagger must be set on the returned Builder before
   * build(), because that module has no default.
   */
  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Wires most bindings in dependency order, so every provider exists before any later factory
   * takes it. The one exception is the presentation factory cycle, handled through a
   * DelegateFactory. The raw Provider casts hand factories to DoubleCheck.provider untyped, and
   * the annotation silences the unchecked warnings this causes.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Stored first. The other kept modules are copied later in this method and in initialize2. No
    // getter runs during construction, so none of them reads a module field before it is set.
    this.mediaModule_Dagger = builder.mediaModule_Dagger;
    // No dependencies, and memoized, so there is one shared context per component.
    this.mediaSystemSharedContextProvider =
        DoubleCheck.provider(
            (Provider) MediaSystemSharedContext_Factory.create());
    // Providers are passed rather than values, so nothing is created during construction. Each
    // object is built on its first get(), after the whole graph is wired.
    this.provideAppContextProvider =
        MediaModule_Dagger_ProvideAppContextFactory.create(
            builder.mediaModule_Dagger, mediaSystemSharedContextProvider);
    // Start of the event persistence chain. The DB helper feeds the event DAO and the report DAO,
    // and the event DAO feeds the queue.
    this.provideDBOpenHelperSupplierProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory.create(
                    builder.mediaEventModule_Dagger, provideAppContextProvider));
    this.provideMediaEventDAOProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideMediaEventDAOFactory.create(
                    builder.mediaEventModule_Dagger, provideDBOpenHelperSupplierProvider));
    // Single memoized queue. Every producer and reporter factory below takes this provider, so
    // they all write to the same queue.
    this.provideMediaEventQueueProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideMediaEventQueueFactory.create(
                    builder.mediaEventModule_Dagger, provideMediaEventDAOProvider));
    this.provideMediaReportDAOProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideMediaReportDAOFactory.create(
                    builder.mediaEventModule_Dagger, provideDBOpenHelperSupplierProvider));
    // Report client with no dependencies, memoized. It feeds the dispatcher services here and the
    // bootstrap loader further down.
    this.provideMediaReportClientProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideMediaReportClientFactory.create(
                    builder.mediaEventModule_Dagger));
    this.provideMediaReportDispatcherServicesProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory.create(
                    builder.mediaEventModule_Dagger, provideMediaReportClientProvider));
    // Memoized scheduled executor shared by the dispatcher and the bootstrap loader.
    this.provideScheduledExecutorServiceProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory.create(
                    builder.mediaEventModule_Dagger));
    // Not memoized: each get() builds a new AndroidPlatform over the app context. It is consumed
    // by the external devices and file system bindings.
    this.androidPlatformProvider = AndroidPlatform_Factory.create(provideAppContextProvider);
    this.provideExternalDevicesProvider =
        MediaModule_Dagger_ProvideExternalDevicesFactory.create(
            builder.mediaModule_Dagger, androidPlatformProvider);
    // Not memoized battery info, consumed only through qosEventReporterFactoryProvider.
    this.batteryInfoProvider = BatteryInfoProvider_Factory.create(provideAppContextProvider);
    // Plain factory over the shared context, external devices and battery info. See the field
    // comment on how often it builds.
    this.qosEventReporterFactoryProvider =
        QosEventReporterFactory_Factory.create(
            mediaSystemSharedContextProvider, provideExternalDevicesProvider, batteryInfoProvider);
    // Memoized dispatcher combining the queue, report DAO, dispatcher services, scheduled executor
    // and a QosEventReporterFactory. Because it is memoized, it asks
    // qosEventReporterFactoryProvider for a factory only once.
    this.provideMediaEventDispatcherProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory.create(
                    builder.mediaEventModule_Dagger,
                    provideMediaEventQueueProvider,
                    provideMediaReportDAOProvider,
                    provideMediaReportDispatcherServicesProvider,
                    provideScheduledExecutorServiceProvider,
                    qosEventReporterFactoryProvider));
    // Not memoized. Both reporter factory providers receive it, and
    // getPlaybackMediaEventReportersFactory passes it on as a Provider instead of an instance.
    this.providePeriodicMediaEventSchedulerProvider =
        AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory.create(
            builder.aloysiusReporterModule_Dagger);
    // Network reporter producer binding over the shared queue. The getMediaEventProducer helper
    // builds the same kind of producer directly.
    this.provideAloysiusNetworkReporterEventProducerProvider =
        AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory.create(
            builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider);
    // Not memoized. The memoized audio producer keeps one VolumeManager, and the ad-enabled
    // presentation factory gets a separate one.
    this.volumeManagerProvider = VolumeManager_Factory.create(provideAppContextProvider);
    // The only memoized event producer, so the same audio producer appears in every producer set
    // and in every helper-built set.
    this.provideAloysiusAudioReporterEventProducerProvider =
        DoubleCheck.provider(
            (Provider)
                AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory
                    .create(
                        builder.aloysiusReporterModule_Dagger,
                        provideMediaEventQueueProvider,
                        volumeManagerProvider));
    // Device and display producer bindings each take the shared queue and the app context
    // provider.
    this.provideAloysiusDeviceReporterEventProducerProvider =
        AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory.create(
            builder.aloysiusReporterModule_Dagger,
            provideMediaEventQueueProvider,
            provideAppContextProvider);
    this.provideAloysiusDisplayReporterProvider =
        AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory.create(
            builder.aloysiusReporterModule_Dagger,
            provideMediaEventQueueProvider,
            provideAppContextProvider);
    // Weblab reporter producer binding; it takes only the shared queue.
    this.provideAloysiusWeblabReporterProvider =
        AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory.create(
            builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider);
    // The builder is sized for the five single providers added below and zero collection
    // providers. Adding a producer means adding both an addProvider call and the matching count.
    this.setOfMediaEventProducerProvider =
        SetFactory.<MediaEventProducer>builder(5, 0)
            .addProvider(provideAloysiusNetworkReporterEventProducerProvider)
            .addProvider(provideAloysiusAudioReporterEventProducerProvider)
            .addProvider(provideAloysiusDeviceReporterEventProducerProvider)
            .addProvider(provideAloysiusDisplayReporterProvider)
            .addProvider(provideAloysiusWeblabReporterProvider)
            .build();
    // Memoized, so one bootstrap loader serves both reporter factory providers and
    // AloysiusInitializer.
    this.provideAppBootstrapLoaderProvider =
        DoubleCheck.provider(
            (Provider)
                MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory.create(
                    builder.mediaEventModule_Dagger,
                    provideMediaReportClientProvider,
                    provideMediaEventQueueProvider,
                    provideMediaEventDispatcherProvider,
                    provideMediaReportDispatcherServicesProvider,
                    provideScheduledExecutorServiceProvider));
    // The listener is built from the set provider, so each new listener holds a freshly gathered
    // set of producers.
    this.batchDispatcherListenerProvider =
        BatchDispatcherListener_Factory.create(setOfMediaEventProducerProvider);
    // Sye reporter factory provider. It takes the queue, dispatcher, scheduler, producer set,
    // bootstrap loader, app context and batch listener.
    this.factoryProvider =
        SyeAloysiusReporters_Factory_Factory.create(
            provideMediaEventQueueProvider,
            provideMediaEventDispatcherProvider,
            providePeriodicMediaEventSchedulerProvider,
            setOfMediaEventProducerProvider,
            provideAppBootstrapLoaderProvider,
            provideAppContextProvider,
            batchDispatcherListenerProvider);
    // Not memoized: each get() wraps a new QosEventReporterFactory in the QoS module binding. The
    // Sye factory, the heuristics synchronizer and the DRM system each therefore receive their own
    // instance.
    this.provideEventReporterFactoryProvider =
        QoSModule_Dagger_ProvideEventReporterFactoryFactory.create(
            builder.qoSModule_Dagger, qosEventReporterFactoryProvider);
    // Sye presentation factory over the Sye reporters factory, the app context and an event
    // reporter factory. It feeds FirstMatch directly rather than joining the set.
    this.syeVideoPresentationFactoryProvider =
        SyeVideoPresentationFactory_Factory.create(
            factoryProvider,
            provideAppContextProvider,
            provideEventReporterFactoryProvider);
    // Image player built only from the shared context.
    this.imageVideoPlayerProvider =
        ImageVideoPlayer_Factory.create(mediaSystemSharedContextProvider);
    // Simple event reporter over a QosEventReporterFactory, exposed below through
    // AdaptiveStreamingModule_Dagger as the VideoPresentationEventReporter.
    this.simpleVideoPresentationEventReporterProvider =
        SimpleVideoPresentationEventReporter_Factory.create(qosEventReporterFactoryProvider);
    // Not memoized. The image and Android presentation factories both take this provider, and each
    // object they create gets its own reporter.
    this.provideVideoPresentationEventReporterProvider =
        AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory.create(
            builder.adaptiveStreamingModule_Dagger, simpleVideoPresentationEventReporterProvider);
    // Image diagnostics controller, which needs only the app context.
    this.imageVideoPlayerDiagnosticsControllerProvider =
        ImageVideoPlayerDiagnosticsController_Factory.create(provideAppContextProvider);
    // Combines the image player, event reporter, diagnostics and app context into the image
    // presentation factory.
    this.imageVideoPresentationFactoryProvider =
        ImageVideoPresentationFactory_Factory.create(
            imageVideoPlayerProvider,
            provideVideoPresentationEventReporterProvider,
            imageVideoPlayerDiagnosticsControllerProvider,
            provideAppContextProvider);
    // Module binding that exposes the image factory as a VideoPresentationFactory, the first
    // member of the presentation set.
    this.provideImageVideoPresentationFactoryProvider =
        MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory.create(
            builder.mediaModule_Dagger, imageVideoPresentationFactoryProvider);
    // Memoized QoS communication service with no dependencies.
    this.provideQOSCommunicationServiceProvider =
        DoubleCheck.provider(
            (Provider)
                AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory.create(
                    builder.aloysiusReporterModule_Dagger));
    // Android player over the shared context and the single QoS communication service.
    this.androidVideoPlayerProvider =
        AndroidVideoPlayer_Factory.create(
            mediaSystemSharedContextProvider, provideQOSCommunicationServiceProvider);
    // Android diagnostics controller, built from the shared context rather than the app context
    // used by the image variant.
    this.androidVideoPlayerDiagnosticsControllerProvider =
        AndroidVideoPlayerDiagnosticsController_Factory.create(mediaSystemSharedContextProvider);
    // The Android presentation factory has the same shape as the image one, but with the Android
    // player and diagnostics controller.
    this.androidVideoPresentationFactoryProvider =
        AndroidVideoPresentationFactory_Factory.create(
            androidVideoPlayerProvider,
            provideVideoPresentationEventReporterProvider,
            androidVideoPlayerDiagnosticsControllerProvider,
            provideAppContextProvider);
    // Second member of the presentation set, exposed through MediaModule_Dagger.
    this.provideAndroidVideoPresentationFactoryProvider =
        MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory.create(
            builder.mediaModule_Dagger, androidVideoPresentationFactoryProvider);
    // Memoized multi-network history manager over the app context.
    this.multiNetworkHistoryManagerProvider =
        DoubleCheck.provider(
            (Provider) MultiNetworkHistoryManager_Factory.create(provideAppContextProvider));
    this.provideNetworkHistoryManagerProvider =
        DoubleCheck.provider(
            (Provider)
                ContentModule_Dagger_ProvideNetworkHistoryManagerFactory.create(
                    builder.contentModule_Dagger, multiNetworkHistoryManagerProvider));
    // Memoized download service, shared by all content session factories, the ad URI proxy, the ad
    // plan factory and the playback session factory.
    this.provideDownloadServiceProvider =
        DoubleCheck.provider(
            (Provider)
                MediaModule_Dagger_ProvideDownloadServiceFactory.create(
                    builder.mediaModule_Dagger));
    // Not memoized: each get() calls the module with a new AndroidPlatform from
    // androidPlatformProvider.
    this.provideFileSystemProvider =
        MediaModule_Dagger_ProvideFileSystemFactory.create(
            builder.mediaModule_Dagger, androidPlatformProvider);
    // Memoized profiler, shared by the content session factories, the DRM system, the URL fetcher,
    // the playback session factory and MediaSystem.
    this.provideMediaProfilerProvider =
        DoubleCheck.provider(
            (Provider)
                MediaModule_Dagger_ProvideMediaProfilerFactory.create(
                    builder.mediaModule_Dagger));
    // The single native library loader described at its field.
    this.playbackNativeLibrariesLoaderProvider =
        DoubleCheck.provider(
            (Provider) PlaybackNativeLibrariesLoader_Factory.create(mediaSystemSharedContextProvider));
    // Memoized memory allocator built with the loader, so the allocator can depend on the loader's
    // native libraries.
    this.provideMemoryAllocatorProvider =
        DoubleCheck.provider(
            (Provider)
                ContentModule_Dagger_ProvideMemoryAllocatorFactory.create(
                    builder.contentModule_Dagger, playbackNativeLibrariesLoaderProvider));
    // Not memoized: each get() asks the module again for an executor service using the shared
    // context. Consumers include the file-backed store, the DRM system, the ad URI proxy, the
    // ad-enabled presentation factory and the license cleaner.
    this.provideExecutorServiceProvider =
        MediaModule_Dagger_ProvideExecutorServiceFactory.create(
            builder.mediaModule_Dagger, mediaSystemSharedContextProvider);
    // Memoized file-backed store over the app context, the file system and the executor service.
    this.provideFileBackedComponentContentStoreProvider =
        DoubleCheck.provider(
            (Provider)
                ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory.create(
                    builder.contentModule_Dagger,
                    provideAppContextProvider,
                    provideFileSystemProvider,
                    provideExecutorServiceProvider));
    // Memoized memory-backed store layered on the allocator and the file-backed store.
    this.provideMemoryBackedComponentContentStoreProvider =
        DoubleCheck.provider(
            (Provider)
                ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory.create(
                    builder.contentModule_Dagger,
                    provideMemoryAllocatorProvider,
                    provideFileBackedComponentContentStoreProvider));
    // Memoized manifest store with no dependencies beyond its module.
    this.provideManifestComponentContentStoreProvider =
        DoubleCheck.provider(
            (Provider)
                ContentModule_Dagger_ProvideManifestComponentContentStoreFactory.create(
                    builder.contentModule_Dagger));
    // Composite over the memory-backed, file-backed and manifest stores. See the field comment
    // about memoization.
    this.compositeSmoothStreamingContentStoreProvider =
        CompositeSmoothStreamingContentStore_Factory.create(
            provideMemoryBackedComponentContentStoreProvider,
            provideFileBackedComponentContentStoreProvider,
            provideManifestComponentContentStoreProvider);
    // Exposes the composite as a SmoothStreamingContentStore for the content session factories.
    this.provideSmoothStreamingContentStoreProvider =
        ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory.create(
            builder.contentModule_Dagger, compositeSmoothStreamingContentStoreProvider);
    // Memoized renderer scheme controller. It is shared by the content session factories, the DRM
    // system, the cache manager, the download executor, the configurable evaluator, the playback
    // session factory and MediaSystem.
    this.rendererSchemeControllerProvider =
        DoubleCheck.provider(
            (Provider) RendererSchemeController_Factory.create());
    // Memoized single-file store built over the file-backed store. Only the DASH and DASH download
    // content session factories take it.
    this.provideSingleFileComponentContentStoreProvider =
        DoubleCheck.provider(
            (Provider)
                ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory.create(
                    builder.contentModule_Dagger, provideFileBackedComponentContentStoreProvider));
    // Memoized DASH content session factory. It takes the nine shared providers plus the
    // single-file store.
    this.dashContentSessionFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                DashContentSessionFactory_Factory.create(
                    provideNetworkHistoryManagerProvider,
                    mediaSystemSharedContextProvider,
                    provideDownloadServiceProvider,
                    provideFileSystemProvider,
                    provideMediaProfilerProvider,
                    provideSmoothStreamingContentStoreProvider,
                    playbackNativeLibrariesLoaderProvider,
                    rendererSchemeControllerProvider,
                    provideFileBackedComponentContentStoreProvider,
                    provideSingleFileComponentContentStoreProvider));
    // Takes the same nine providers as the DASH factory above but not the single-file store.
    this.dashMiyagiContentSessionFactoryProvider =
        DashMiyagiContentSessionFactory_Factory.create(
            provideNetworkHistoryManagerProvider,
            mediaSystemSharedContextProvider,
            provideDownloadServiceProvider,
            provideFileSystemProvider,
            provideMediaProfilerProvider,
            provideSmoothStreamingContentStoreProvider,
            playbackNativeLibrariesLoaderProvider,
            rendererSchemeControllerProvider,
            provideFileBackedComponentContentStoreProvider);
    // Memoized factory with the same nine-provider list as the Miyagi one.
    this.smoothStreamingDashHeuristicsContentSesionFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                SmoothStreamingDashHeuristicsContentSesionFactory_Factory.create(
                    provideNetworkHistoryManagerProvider,
                    mediaSystemSharedContextProvider,
                    provideDownloadServiceProvider,
                    provideFileSystemProvider,
                    provideMediaProfilerProvider,
                    provideSmoothStreamingContentStoreProvider,
                    playbackNativeLibrariesLoaderProvider,
                    rendererSchemeControllerProvider,
                    provideFileBackedComponentContentStoreProvider));
    // Memoized download content session factory, taking the same ten providers as
    // DashContentSessionFactory.
    this.dashDownloadContentSessionFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                DashDownloadContentSessionFactory_Factory.create(
                    provideNetworkHistoryManagerProvider,
                    mediaSystemSharedContextProvider,
                    provideDownloadServiceProvider,
                    provideFileSystemProvider,
                    provideMediaProfilerProvider,
                    provideSmoothStreamingContentStoreProvider,
                    playbackNativeLibrariesLoaderProvider,
                    rendererSchemeControllerProvider,
                    provideFileBackedComponentContentStoreProvider,
                    provideSingleFileComponentContentStoreProvider));
    // Memoized heuristics synchronizer. It reaches the composite content session factory here and,
    // in initialize2, the MediaComponent set, so both hold the same instance.
    this.defaultHeuristicsConfigurationSynchronizerProvider =
        DoubleCheck.provider(
            (Provider)
                DefaultHeuristicsConfigurationSynchronizer_Factory.create(
                    provideEventReporterFactoryProvider));
    // Combines the four content session factories and the synchronizer. Being memoized, it calls
    // each of their get() methods only once.
    this.compositeContentSessionFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                CompositeContentSessionFactory_Factory.create(
                    dashContentSessionFactoryProvider,
                    dashMiyagiContentSessionFactoryProvider,
                    smoothStreamingDashHeuristicsContentSesionFactoryProvider,
                    dashDownloadContentSessionFactoryProvider,
                    defaultHeuristicsConfigurationSynchronizerProvider));
    // Memoized ContentSessionFactory binding. It is used by the cache manager, the download
    // executor factory and the playback session factory.
    this.provideContentSessionFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory.create(
                    builder.adaptiveStreamingModule_Dagger, compositeContentSessionFactoryProvider));
    // Memoized playback support evaluator from the media module. It feeds both licensing services,
    // the URL fetcher, the ad plan factory and the playback session factory.
    this.providePlaybackSupportEvaluatorProvider =
        DoubleCheck.provider(
            (Provider)
                MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory.create(
                    builder.mediaModule_Dagger));
    // Plain PlayReady service factory over the evaluator. The memoized module binding below keeps
    // only one instance of it.
    this.playReadyAvodLicensingServiceProvider =
        PlayReadyAvodLicensingService_Factory.create(providePlaybackSupportEvaluatorProvider);
    // Memoized PlayReady binding. It is read by the DRM system, the license cleaner in initialize2
    // and getPlayReadyLicensingService.
    this.providePlayReadyLicensingServiceProvider =
        DoubleCheck.provider(
            (Provider)
                MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory.create(
                    builder.mediaModule_Dagger, playReadyAvodLicensingServiceProvider));
    // Widevine follows the same pattern: a plain factory under a memoized module binding.
    this.widevineAvodLicensingServiceProvider =
        WidevineAvodLicensingService_Factory.create(providePlaybackSupportEvaluatorProvider);
    this.provideWidevineLicensingServiceProvider =
        DoubleCheck.provider(
            (Provider)
                MediaModule_Dagger_ProvideWidevineLicensingServiceFactory.create(
                    builder.mediaModule_Dagger, widevineAvodLicensingServiceProvider));
    // Memoized DRM implementation built from the renderer scheme controller, an event reporter
    // factory, the executor service, both licensing services and the profiler.
    this.drmSystemImplProvider =
        DoubleCheck.provider(
            (Provider)
                DrmSystemImpl_Factory.create(
                    rendererSchemeControllerProvider,
                    provideEventReporterFactoryProvider,
                    provideExecutorServiceProvider,
                    providePlayReadyLicensingServiceProvider,
                    provideWidevineLicensingServiceProvider,
                    provideMediaProfilerProvider));
    // Exposes the DRM implementation as BaseDrmSystem. Both layers are memoized, so one DRM system
    // exists per component.
    this.provideBaseDrmSystemProvider =
        DoubleCheck.provider(
            (Provider) DrmModule_Dagger_ProvideBaseDrmSystemFactory.create(builder.drmModule_Dagger, drmSystemImplProvider));
    // ContentStore binding over the composite. It is consumed by the cache manager and the
    // download executor factory.
    this.provideContentStoreProvider =
        ContentModule_Dagger_ProvideContentStoreFactory.create(
            builder.contentModule_Dagger, compositeSmoothStreamingContentStoreProvider);
    // Memoized QoS event manager factory over the shared context and a QosEventReporterFactory.
    this.qoSEventManagerFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                QoSEventManagerFactory_Factory.create(
                    mediaSystemSharedContextProvider, qosEventReporterFactoryProvider));
    // Memoized advertising id collector from AdaptiveStreamingModule_Dagger.
    this.provideAdIdProvider =
        DoubleCheck.provider(
            (Provider)
                AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory.create(
                    builder.adaptiveStreamingModule_Dagger));
    // Plain URL fetcher factory over the profiler, the evaluator and the ad id collector.
    this.aVODContentUrlFetcherProvider =
        AVODContentUrlFetcher_Factory.create(
            provideMediaProfilerProvider,
            providePlaybackSupportEvaluatorProvider,
            provideAdIdProvider);
    // Not memoized. The cache manager, the playback session factory and the download executor
    // factory each resolve their own ContentUrlFetcher.
    this.provideContentUrlFetcherProvider =
        MediaModule_Dagger_ProvideContentUrlFetcherFactory.create(
            builder.mediaModule_Dagger, aVODContentUrlFetcherProvider);
    // Memoized client cache config, the object returned by getClientCacheConfig.
    this.providePlaybackClientsConfigProvider =
        DoubleCheck.provider(
            (Provider)
                AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory.create(
                    builder.adaptiveStreamingModule_Dagger));
    // Memoized cache manager gathering eleven dependencies from the DRM, content, QoS, URL, loader
    // and renderer chains.
    this.prioritizingVideoCacheManagerProvider =
        DoubleCheck.provider(
            (Provider)
                PrioritizingVideoCacheManager_Factory.create(
                    provideBaseDrmSystemProvider,
                    provideAppContextProvider,
                    provideContentSessionFactoryProvider,
                    provideFileSystemProvider,
                    provideContentStoreProvider,
                    qoSEventManagerFactoryProvider,
                    provideContentUrlFetcherProvider,
                    qosEventReporterFactoryProvider,
                    playbackNativeLibrariesLoaderProvider,
                    rendererSchemeControllerProvider,
                    providePlaybackClientsConfigProvider));
    // Memoized cache manager binding through ContentCachingModule_Dagger, read straight from the
    // Builder.
    this.provideCacheManagerProvider =
        DoubleCheck.provider(
            (Provider)
                ContentCachingModule_Dagger_ProvideCacheManagerFactory.create(
                    builder.contentCachingModule_Dagger, prioritizingVideoCacheManagerProvider));
    // Not memoized event reporter over a QosEventReporterFactory and the shared context. Only the
    // playback session factory uses it.
    this.smoothStreamingVideoPresentationEventReporterProvider =
        SmoothStreamingVideoPresentationEventReporter_Factory.create(
            qosEventReporterFactoryProvider, mediaSystemSharedContextProvider);
    // Memoized lifecycle config; the workflow provider below builds a new workflow from it on each
    // get().
    this.providePlayerLifecycleConfigProvider =
        DoubleCheck.provider(
            (Provider)
                MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory.create(
                    builder.mediaModule_Dagger));
    this.playerLifecycleWorkflowProvider =
        PlayerLifecycleWorkflow_Factory.create(providePlayerLifecycleConfigProvider);
    // Placeholder that breaks the cycle between the ad plan factory and the presentation factory.
    this.firstMatchVideoPresentationFactoryProvider = new DelegateFactory<>();
    // Memoized ad URI proxy. It is shared by the ad plan factory, the playback session factory and
    // the ad-enabled presentation factory.
    this.adUriProxyProvider =
        DoubleCheck.provider(
            (Provider)
                AdUriProxy_Factory.create(
                    provideDownloadServiceProvider,
                    provideFileSystemProvider,
                    provideExecutorServiceProvider,
                    provideQOSCommunicationServiceProvider));
    // Receives the DelegateFactory placeholder instead of the real FirstMatch provider. No get()
    // runs during construction, and setDelegatedProvider runs before initialize returns, so the
    // delegate is always wired by the time the ad plan factory asks for it.
    this.adManagerBasedAdPlanFactoryProvider =
        AdManagerBasedAdPlanFactory_Factory.create(
            mediaSystemSharedContextProvider,
            firstMatchVideoPresentationFactoryProvider,
            adUriProxyProvider,
            provideDownloadServiceProvider,
            providePlaybackSupportEvaluatorProvider,
            provideQOSCommunicationServiceProvider,
            provideAdIdProvider);
    // Ad plan factory binding through AdEnabledVideoModule_Dagger. It is not memoized, so each
    // consumer gets its own AdManagerBasedAdPlanFactory.
    this.provideAdPlanFactoryProvider =
        AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory.create(
            builder.adEnabledVideoModule_Dagger, adManagerBasedAdPlanFactoryProvider);
    // Same inputs as the Sye reporters factory provider, but for PlaybackMediaEventReporters. It
    // is consumed only by the playback session factory.
    this.factoryProvider2 =
        PlaybackMediaEventReporters_Factory_Factory.create(
            provideMediaEventQueueProvider,
            provideMediaEventDispatcherProvider,
            providePeriodicMediaEventSchedulerProvider,
            setOfMediaEventProducerProvider,
            provideAppBootstrapLoaderProvider,
            provideAppContextProvider,
            batchDispatcherListenerProvider);
    // Memoized playback session factory with fifteen dependencies, including the ad plan factory
    // that reaches back to FirstMatch through the placeholder.
    this.playbackSessionFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                PlaybackSessionFactory_Factory.create(
                    mediaSystemSharedContextProvider,
                    provideContentSessionFactoryProvider,
                    provideMediaProfilerProvider,
                    provideBaseDrmSystemProvider,
                    provideCacheManagerProvider,
                    provideDownloadServiceProvider,
                    smoothStreamingVideoPresentationEventReporterProvider,
                    provideContentUrlFetcherProvider,
                    providePlaybackSupportEvaluatorProvider,
                    rendererSchemeControllerProvider,
                    playerLifecycleWorkflowProvider,
                    provideAdPlanFactoryProvider,
                    adUriProxyProvider,
                    factoryProvider2,
                    provideQOSCommunicationServiceProvider));
    // Android lock factory over the app context, exposed through MediaModule_Dagger as a
    // PowerManagementLockFactory.
    this.androidLockFactoryProvider = AndroidLockFactory_Factory.create(provideAppContextProvider);
    this.providePowerManagementLockFactoryProvider =
        MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory.create(
            builder.mediaModule_Dagger, androidLockFactoryProvider);
    // Memoized player factory over the shared context and the power lock factory.
    this.amazonVideoPlayerFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                AmazonVideoPlayerFactory_Factory.create(
                    mediaSystemSharedContextProvider, providePowerManagementLockFactoryProvider));
    // Ad-enabled player with no further inputs; see its field comment.
    this.provideAdEnabledVideoPlayerProvider =
        AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory.create(
            builder.adEnabledVideoModule_Dagger);
    // Memoized ad-enabled presentation factory. Because it depends on the playback session
    // factory, it joins the FirstMatch cycle.
    this.adEnabledVideoPresentationFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                AdEnabledVideoPresentationFactory_Factory.create(
                    playbackSessionFactoryProvider,
                    amazonVideoPlayerFactoryProvider,
                    provideAdEnabledVideoPlayerProvider,
                    provideAdPlanFactoryProvider,
                    volumeManagerProvider,
                    provideAdIdProvider,
                    provideExecutorServiceProvider,
                    adUriProxyProvider,
                    provideAppContextProvider));
    // Third member of the presentation set, exposed through MediaModule_Dagger.
    this.provideAdEnabledVideoPresentationFactoryProvider =
        MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory.create(
            builder.mediaModule_Dagger, adEnabledVideoPresentationFactoryProvider);
    // The builder is sized for the three single providers added below. The ad-enabled member leads
    // back to FirstMatch, which is why FirstMatch needs the placeholder.
    this.setOfVideoPresentationFactoryProvider =
        SetFactory.<VideoPresentationFactory>builder(3, 0)
            .addProvider(provideImageVideoPresentationFactoryProvider)
            .addProvider(provideAndroidVideoPresentationFactoryProvider)
            .addProvider(provideAdEnabledVideoPresentationFactoryProvider)
            .build();
    // Keeps a typed handle on the placeholder before the field is overwritten, so it can still be
    // pointed at the real provider.
    DelegateFactory<FirstMatchVideoPresentationFactory> firstMatchVideoPresentationFactoryDelegate =
        (DelegateFactory<FirstMatchVideoPresentationFactory>) firstMatchVideoPresentationFactoryProvider;
    // FirstMatch combines the Sye presentation factory, held separately, with the set of three
    // others. DoubleCheck makes it a single instance.
    this.firstMatchVideoPresentationFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                FirstMatchVideoPresentationFactory_Factory.create(
                    syeVideoPresentationFactoryProvider,
                    setOfVideoPresentationFactoryProvider));
    // From here on, the delegate inside the ad plan factory provider forwards to this memoized
    // provider, so both paths yield the same FirstMatchVideoPresentationFactory.
    firstMatchVideoPresentationFactoryDelegate.setDelegatedProvider(
        firstMatchVideoPresentationFactoryProvider);
    // Memoized configurable evaluator built over the renderer scheme controller. It is returned by
    // getConfigurablePlaybackSupportEvaluator.
    this.provideConfigurablePlaybackSupportEvaluatorProvider =
        DoubleCheck.provider(
            (Provider)
                MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory.create(
                    builder.mediaModule_Dagger, rendererSchemeControllerProvider));
    // Memoized download executor factory over the DRM system, content store, content session
    // factory, QoS manager factory, URL fetcher and renderer scheme controller.
    this.provideDownloadExecutorFactoryProvider =
        DoubleCheck.provider(
            (Provider)
                DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory.create(
                    builder.downloadModule_Dagger,
                    provideBaseDrmSystemProvider,
                    provideContentStoreProvider,
                    provideContentSessionFactoryProvider,
                    qoSEventManagerFactoryProvider,
                    provideContentUrlFetcherProvider,
                    rendererSchemeControllerProvider));
    // Stored for getClientStreamPreferences. build() refuses to create a component without this
    // module, so the field is never null.
    this.adaptiveStreamingModule_Dagger = builder.adaptiveStreamingModule_Dagger;
    // Memoized download license manager over the DRM system and a QosEventReporterFactory.
    this.provideDownloadLicenseManagerProvider =
        DoubleCheck.provider(
            (Provider)
                DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory.create(
                    builder.downloadModule_Dagger,
                    provideBaseDrmSystemProvider,
                    qosEventReporterFactoryProvider));
    // Stored for getEventReporterFactory, the getMediaEventProducer helpers and
    // getSetOfLoadableNativeLibrary, which call these modules directly.
    this.qoSModule_Dagger = builder.qoSModule_Dagger;
    this.aloysiusReporterModule_Dagger = builder.aloysiusReporterModule_Dagger;
    this.contentModule_Dagger = builder.contentModule_Dagger;
  }

  /**
   * Creates new external devices on each call from a fresh AndroidPlatform, failing with
   * NullPointerException if the module returns null.
   */
  private ExternalDevices getExternalDevices() {
    return Preconditions.checkNotNull(
        MediaModule_Dagger_ProvideExternalDevicesFactory.proxyProvideExternalDevices(
            mediaModule_Dagger, getAndroidPlatform()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds a QosEventReporterFactory directly rather than through the provider. Each call gives a
   * new factory with new external devices and battery info, sharing only the memoized context.
   */
  private QosEventReporterFactory getQosEventReporterFactory() {
    return new QosEventReporterFactory(
        mediaSystemSharedContextProvider.get(), getExternalDevices(), getBatteryInfoProvider());
  }

  /**
   * New battery info per call over the current app context.
   */
  private BatteryInfoProvider getBatteryInfoProvider() {
    return new BatteryInfoProvider(getContext());
  }

  /**
   * Gathers the three native libraries from the content, DASH and smooth-stream modules into an
   * immutable set. Any null fails with NullPointerException. Equal libraries would collapse into
   * one element, so the set holds at most three.
   */
  private Set<LoadableNativeLibrary> getSetOfLoadableNativeLibrary() {
    return ImmutableSet.of(
        Preconditions.checkNotNull(
            ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory
                .proxyProvidesMemoryAllocatorNativeLibrary(
                    contentModule_Dagger),
            "Cannot return null from a non-@Nullable @Provides method"),
        Preconditions.checkNotNull(
            DashModule_Dagger_ProvideDashNativeLibraryFactory.proxyProvideDashNativeLibrary(
                dashModule_Dagger),
            "Cannot return null from a non-@Nullable @Provides method"),
        Preconditions.checkNotNull(
            SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory
                .proxyProvideSmoothStreamNativeLibrary(
                    smoothStreamModule_Dagger),
            "Cannot return null from a non-@Nullable @Provides method"));
  }

  /**
   * Returns a new factory on every call. The queue, dispatcher and bootstrap loader are the
   * component singletons, but the producer set and BatchDispatcherListener are built afresh. The
   * listener assembles its own producer set, so apart from the audio producer it holds different
   * producer objects than the set passed alongside it. The scheduler goes in as a Provider,
   * leaving its creation to the factory.
   */
  @Override
  public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
    return new PlaybackMediaEventReporters.Factory(
        provideMediaEventQueueProvider.get(),
        provideMediaEventDispatcherProvider.get(),
        providePeriodicMediaEventSchedulerProvider,
        getSetOfMediaEventProducer(),
        provideAppBootstrapLoaderProvider.get(),
        getContext(),
        getBatchDispatcherListener());
  }

  /**
   * Asks MediaModule_Dagger for the app context from the shared context on each call. A null
   * result fails with NullPointerException.
   */
  private Context getContext() {
    return Preconditions.checkNotNull(
        MediaModule_Dagger_ProvideAppContextFactory.proxyProvideAppContext(
            mediaModule_Dagger, mediaSystemSharedContextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * New file system per call, built from a fresh AndroidPlatform, with the same null check as the
   * other helpers.
   */
  private FileSystem getFileSystem() {
    return Preconditions.checkNotNull(
        MediaModule_Dagger_ProvideFileSystemFactory.proxyProvideFileSystem(
            mediaModule_Dagger, getAndroidPlatform()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns the memoized shared context, creating it on the first call.
   */
  @Override
  public MediaSystemSharedContext getMediaSystemSharedContext() {
    return mediaSystemSharedContextProvider.get();
  }

  /**
   * Eager counterpart of setOfMediaEventProducerProvider with the same five producers.
   * ImmutableSet keeps the listed order and drops elements equal to one already added.
   */
  private Set<MediaEventProducer> getSetOfMediaEventProducer() {
    return ImmutableSet.of(
        getMediaEventProducer(),
        provideAloysiusAudioReporterEventProducerProvider.get(),
        getMediaEventProducer2(),
        getMediaEventProducer3(),
        getMediaEventProducer4());
  }

  /**
   * New listener over a newly built producer set on every call.
   */
  private BatchDispatcherListener getBatchDispatcherListener() {
    return new BatchDispatcherListener(getSetOfMediaEventProducer());
  }

  /**
   * New initializer per call. It holds the shared bootstrap loader, dispatcher and queue, plus a
   * listener built only for it.
   */
  private AloysiusInitializer getAloysiusInitializer() {
    return new AloysiusInitializer(
        provideAppBootstrapLoaderProvider.get(),
        getBatchDispatcherListener(),
        provideMediaEventDispatcherProvider.get(),
        provideMediaEventQueueProvider.get());
  }
  
  /**
   * Second wiring pass. It stores the DASH and smooth-stream modules, then builds the
   * MediaComponent set from providers that initialize already created.
   */
  private void initialize2(final Builder builder) {
    this.dashModule_Dagger = builder.dashModule_Dagger;
    this.smoothStreamModule_Dagger = builder.smoothStreamModule_Dagger;
    // Memoized report event client with no dependencies.
    this.reportEventServiceClientProvider =
        DoubleCheck.provider(
            (Provider) ReportEventServiceClient_Factory.create());
    // Memoized QoS event model component over the single report client. The QoS module exposes it
    // as a MediaComponent.
    this.qosEventModelMediaComponentProvider =
        DoubleCheck.provider(
            (Provider)
                QosEventModelMediaComponent_Factory.create(reportEventServiceClientProvider));
    this.provideEventModelMediaComponentProvider =
        QoSModule_Dagger_ProvideEventModelMediaComponentFactory.create(
            builder.qoSModule_Dagger, qosEventModelMediaComponentProvider);
    // Memoized license cleaner over the DRM system, the PlayReady service and the executor
    // service, all created in initialize.
    this.drmLicenseCleanerProvider =
        DoubleCheck.provider(
            (Provider)
                DrmLicenseCleaner_Factory.create(
                    provideBaseDrmSystemProvider,
                    providePlayReadyLicensingServiceProvider,
                    provideExecutorServiceProvider));
    // DRM module binding exposing the cleaner as a MediaComponent.
    this.provideLicenseCleanerProvider =
        DrmModule_Dagger_ProvideLicenseCleanerFactory.create(
            builder.drmModule_Dagger, drmLicenseCleanerProvider);
    // Exposes the heuristics synchronizer singleton from initialize as a MediaComponent.
    this.getHeuristicsConfigurationSynchronizerAsMediaComponentProvider =
        MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory.create(
            builder.mediaModule_Dagger, defaultHeuristicsConfigurationSynchronizerProvider);
    // Exposes the file-backed store singleton as a MediaComponent through ContentModule_Dagger.
    this.providesMediaComponentProvider =
        ContentModule_Dagger_ProvidesMediaComponentFactory.create(
            builder.contentModule_Dagger, provideFileBackedComponentContentStoreProvider);
    // The builder is sized for four single providers and no collections. Each get() calls all four
    // module bindings, which wrap memoized objects, so the members are the same underlying
    // singletons on every call.
    this.setOfMediaComponentProvider =
        SetFactory.<MediaComponent>builder(4, 0)
            .addProvider(provideEventModelMediaComponentProvider)
            .addProvider(provideLicenseCleanerProvider)
            .addProvider(getHeuristicsConfigurationSynchronizerAsMediaComponentProvider)
            .addProvider(providesMediaComponentProvider)
            .build();
  }

  /**
   * Assigned in initialize2, before the QoS event model component that takes it.
   */
  private Provider<ReportEventServiceClient> reportEventServiceClientProvider;

  /**
   * Fills the MediaSystem fields through MediaSystem_MembersInjector. The DRM system and the
   * MediaComponent set go in as Providers, so their objects are created only when MediaSystem
   * calls get(). The loader, profiler and renderer scheme controller are component singletons. The
   * event reporter factory, file system, library set, playback reporters factory and initializer
   * are new objects built for this call. Returns the same instance, so the result can be ignored.
   */
  @CanIgnoreReturnValue
  private MediaSystem injectMediaSystem2(MediaSystem instance) {
    MediaSystem_MembersInjector.injectMBaseDrmSystem(instance, provideBaseDrmSystemProvider);
    MediaSystem_MembersInjector.injectMEventReporterFactory(instance, getEventReporterFactory());
    MediaSystem_MembersInjector.injectMLibrariesLoader(
        instance, playbackNativeLibrariesLoaderProvider.get());
    MediaSystem_MembersInjector.injectMFileSystem(instance, getFileSystem());
    MediaSystem_MembersInjector.injectMProfiler(instance, provideMediaProfilerProvider.get());
    MediaSystem_MembersInjector.injectMLibraries(instance, getSetOfLoadableNativeLibrary());
    MediaSystem_MembersInjector.injectMRendererSchemeController(
        instance, rendererSchemeControllerProvider.get());
    MediaSystem_MembersInjector.injectMPlaybackMediaEventReportersFactory(
        instance, getPlaybackMediaEventReportersFactory());
    MediaSystem_MembersInjector.injectMAloysiusInitializer(instance, getAloysiusInitializer());
    MediaSystem_MembersInjector.injectMComponentProvider(instance, setOfMediaComponentProvider);
    return instance;
  }

  /**
   * New factory on each call: the QoS module wraps a freshly built QosEventReporterFactory, and a
   * null result fails with NullPointerException.
   */
  @Override
  public EventReporterFactory getEventReporterFactory() {
    return Preconditions.checkNotNull(
        QoSModule_Dagger_ProvideEventReporterFactoryFactory.proxyProvideEventReporterFactory(
            qoSModule_Dagger, getQosEventReporterFactory()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Delegates to injectMediaSystem2 and returns the same target. Calling it twice re-injects
   * fields, with newly built values for the non-singleton ones.
   */
  @Override
  public MediaSystem injectMediaSystem(MediaSystem target) {
    return injectMediaSystem2(target);
  }

  /**
   * Returns the memoized client cache config, the same object the cache manager received.
   */
  @Override
  public ClientCacheConfig getClientCacheConfig() {
    return providePlaybackClientsConfigProvider.get();
  }

  /**
   * Hands the single FirstMatch instance to MediaModule_Dagger, which decides what
   * VideoPresentationFactory to return, and fails with NullPointerException on null.
   */
  @Override
  public VideoPresentationFactory getVideoPresentationFactory() {
    return Preconditions.checkNotNull(
        MediaModule_Dagger_ProvideVideoPresentationFactoryFactory
            .proxyProvideVideoPresentationFactory(
                mediaModule_Dagger, firstMatchVideoPresentationFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Asks the adaptive streaming module on every call. Nothing here memoizes the result.
   */
  @Override
  public ClientStreamPreferences getClientStreamPreferences() {
    return Preconditions.checkNotNull(
        AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory
            .proxyProvideClientStreamPreferences(adaptiveStreamingModule_Dagger),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Memoized cache manager; the first call triggers creation of its whole dependency chain.
   */
  @Override
  public VideoCacheManager getVideoCacheManager() {
    return provideCacheManagerProvider.get();
  }

  /**
   * Memoized evaluator, sharing the component's renderer scheme controller.
   */
  @Override
  public ConfigurablePlaybackSupportEvaluator getConfigurablePlaybackSupportEvaluator() {
    return provideConfigurablePlaybackSupportEvaluatorProvider.get();
  }

  /**
   * Memoized download executor factory.
   */
  @Override
  public DownloadExecutorFactory getDownloadExecutorFactory() {
    return provideDownloadExecutorFactoryProvider.get();
  }

  /**
   * Memoized download license manager.
   */
  @Override
  public DownloadLicenseManager getDownloadLicenseManager() {
    return provideDownloadLicenseManagerProvider.get();
  }

  /**
   * Returns the single PlayReady licensing service also held by the DRM system and the license
   * cleaner.
   */
  @Override
  public PlayReadyLicensingService getPlayReadyLicensingService() {
    return providePlayReadyLicensingServiceProvider.get();
  }

  /**
   * Collects module instances for the component. Every setter rejects null with
   * NullPointerException. build() supplies a new default for each module left unset, except
   * adaptiveStreamingModule_Dagger, which the caller must provide.
   */
  public static final class Builder {
    private AdaptiveStreamingModule_Dagger adaptiveStreamingModule_Dagger;

    private ContentModule_Dagger contentModule_Dagger;

    private DrmModule_Dagger drmModule_Dagger;

    private ContentCachingModule_Dagger contentCachingModule_Dagger;

    private AdEnabledVideoModule_Dagger adEnabledVideoModule_Dagger;

    private DownloadModule_Dagger downloadModule_Dagger;

    private DashModule_Dagger dashModule_Dagger;

    private SmoothStreamModule_Dagger smoothStreamModule_Dagger;

    private MediaModule_Dagger mediaModule_Dagger;

    private MediaEventModule_Dagger mediaEventModule_Dagger;

    private AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger;

    private QoSModule_Dagger qoSModule_Dagger;

    private Builder() {
    }

    /**
     * Defaults are written into this Builder, so a second build() reuses the same module objects
     * while still creating a new component with its own singletons. A missing adaptive streaming
     * module throws IllegalStateException. By then the four modules checked before it have already
     * been defaulted on this Builder.
     */
    public MediaSystem.MediaSystemComponent build() {
      if (mediaModule_Dagger == null) {
        this.mediaModule_Dagger = new MediaModule_Dagger();
      }
      if (mediaEventModule_Dagger == null) {
        this.mediaEventModule_Dagger = new MediaEventModule_Dagger();
      }
      if (aloysiusReporterModule_Dagger == null) {
        this.aloysiusReporterModule_Dagger = new AloysiusReporterModule_Dagger();
      }
      if (qoSModule_Dagger == null) {
        this.qoSModule_Dagger = new QoSModule_Dagger();
      }
      if (adaptiveStreamingModule_Dagger == null) {
        throw new IllegalStateException(
            AdaptiveStreamingModule_Dagger.class.getCanonicalName() + " must be set");
      }
      if (contentModule_Dagger == null) {
        this.contentModule_Dagger = new ContentModule_Dagger();
      }
      if (drmModule_Dagger == null) {
        this.drmModule_Dagger = new DrmModule_Dagger();
      }
      if (contentCachingModule_Dagger == null) {
        this.contentCachingModule_Dagger = new ContentCachingModule_Dagger();
      }
      if (adEnabledVideoModule_Dagger == null) {
        this.adEnabledVideoModule_Dagger = new AdEnabledVideoModule_Dagger();
      }
      if (downloadModule_Dagger == null) {
        this.downloadModule_Dagger = new DownloadModule_Dagger();
      }
      if (dashModule_Dagger == null) {
        this.dashModule_Dagger = new DashModule_Dagger();
      }
      if (smoothStreamModule_Dagger == null) {
        this.smoothStreamModule_Dagger = new SmoothStreamModule_Dagger();
      }
      return new DaggerMediaSystem_MediaSystemComponent(this);
    }

    /**
     * Returns this for chaining. A null argument fails immediately in Preconditions.checkNotNull,
     * as it does in every setter below.
     */
    public Builder mediaModule_Dagger(MediaModule_Dagger mediaModule_Dagger) {
      this.mediaModule_Dagger = Preconditions.checkNotNull(mediaModule_Dagger);
      return this;
    }

    public Builder mediaEventModule_Dagger(MediaEventModule_Dagger mediaEventModule_Dagger) {
      this.mediaEventModule_Dagger = Preconditions.checkNotNull(mediaEventModule_Dagger);
      return this;
    }

    public Builder aloysiusReporterModule_Dagger(
        AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger) {
      this.aloysiusReporterModule_Dagger = Preconditions.checkNotNull(aloysiusReporterModule_Dagger);
      return this;
    }

    public Builder qoSModule_Dagger(QoSModule_Dagger qoSModule_Dagger) {
      this.qoSModule_Dagger = Preconditions.checkNotNull(qoSModule_Dagger);
      return this;
    }

    /**
     * The one module that build() cannot default, so this setter must be called before build().
     */
    public Builder adaptiveStreamingModule_Dagger(
        AdaptiveStreamingModule_Dagger adaptiveStreamingModule_Dagger) {
      this.adaptiveStreamingModule_Dagger = Preconditions.checkNotNull(adaptiveStreamingModule_Dagger);
      return this;
    }

    public Builder contentModule_Dagger(ContentModule_Dagger contentModule_Dagger) {
      this.contentModule_Dagger = Preconditions.checkNotNull(contentModule_Dagger);
      return this;
    }

    public Builder drmModule_Dagger(DrmModule_Dagger drmModule_Dagger) {
      this.drmModule_Dagger = Preconditions.checkNotNull(drmModule_Dagger);
      return this;
    }

    public Builder contentCachingModule_Dagger(
        ContentCachingModule_Dagger contentCachingModule_Dagger) {
      this.contentCachingModule_Dagger = Preconditions.checkNotNull(contentCachingModule_Dagger);
      return this;
    }

    public Builder adEnabledVideoModule_Dagger(
        AdEnabledVideoModule_Dagger adEnabledVideoModule_Dagger) {
      this.adEnabledVideoModule_Dagger = Preconditions.checkNotNull(adEnabledVideoModule_Dagger);
      return this;
    }

    public Builder downloadModule_Dagger(DownloadModule_Dagger downloadModule_Dagger) {
      this.downloadModule_Dagger = Preconditions.checkNotNull(downloadModule_Dagger);
      return this;
    }

    public Builder dashModule_Dagger(DashModule_Dagger dashModule_Dagger) {
      this.dashModule_Dagger = Preconditions.checkNotNull(dashModule_Dagger);
      return this;
    }

    public Builder smoothStreamModule_Dagger(
        SmoothStreamModule_Dagger smoothStreamModule_Dagger) {
      this.smoothStreamModule_Dagger = Preconditions.checkNotNull(smoothStreamModule_Dagger);
      return this;
    }
  }

}
