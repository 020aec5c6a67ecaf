/*
 * Builds a MediaEventDispatcher on request. It fetches the queue, report DAO, dispatcher services,
 * scheduled executor and QoS reporter factory from their providers and passes them to
 * MediaEventModule_Dagger.provideMediaEventDispatcher. Providers are held from construction and
 * only resolved inside get(), so each dependency is looked up lazily and again on every call.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory implements Factory<MediaEventDispatcher> {
  private final MediaEventModule_Dagger module;

  private final Provider<MediaEventQueue> queueProvider;

  private final Provider<MediaReportDAO> mediaReportDAOProvider;

  private final Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider;

  /**
   * Supplies the same type of executor that the bootstrap loader's factory receives; whether both
   * get one shared two-thread pool depends on how this provider is scoped.
   */
  private final Provider<ScheduledExecutorService> scheduledExecutorServiceProvider;

  private final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory(MediaEventModule_Dagger module,
      Provider<MediaEventQueue> queueProvider, Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.module = module;
    this.queueProvider = queueProvider;
    this.mediaReportDAOProvider = mediaReportDAOProvider;
    this.mediaReportDispatcherServicesProvider = mediaReportDispatcherServicesProvider;
    this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public MediaEventDispatcher get() {
    // Arguments are resolved left to right: queue, report DAO, services, executor, then reporter
    // factory. A null result from the module method becomes a NullPointerException carrying this
    // message, so callers of get() never receive null.
    return Preconditions.checkNotNull(module.provideMediaEventDispatcher(queueProvider.get(), mediaReportDAOProvider.get(), mediaReportDispatcherServicesProvider.get(), scheduledExecutorServiceProvider.get(), reporterFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static equivalent of the constructor with identical parameter order.
   */
  public static Factory<MediaEventDispatcher> create(MediaEventModule_Dagger module,
      Provider<MediaEventQueue> queueProvider, Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    return new MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory(module, queueProvider, mediaReportDAOProvider, mediaReportDispatcherServicesProvider, scheduledExecutorServiceProvider, reporterFactoryProvider);
  }
}
