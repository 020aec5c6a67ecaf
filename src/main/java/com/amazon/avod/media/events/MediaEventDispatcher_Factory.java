/*
 * Creates MediaEventDispatcher instances for dependency injection. It holds one Provider for each
 * argument of the dispatcher's five-argument constructor, and get() asks every provider for its
 * value again on each call. The static create method returns the same kind of factory as the
 * constructor.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class MediaEventDispatcher_Factory implements Factory<MediaEventDispatcher> {
  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<MediaReportDAO> mediaReportDAOProvider;

  private final Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider;

  private final Provider<ScheduledExecutorService> scheduledExecutorServiceProvider;

  private final Provider<QosEventReporterFactory> reporterFactoryProvider;

  /**
   * Providers are stored as given, without null checks, so a null provider only fails later, when
   * get() calls it.
   */
  public MediaEventDispatcher_Factory(
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.mediaReportDAOProvider = mediaReportDAOProvider;
    this.mediaReportDispatcherServicesProvider = mediaReportDispatcherServicesProvider;
    this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public MediaEventDispatcher get() {
    // Each call builds a new dispatcher. The five-argument constructor reads
    // AloysiusConfig.getInstance() and builds its own single-thread executor itself, so neither
    // comes from these providers.
    return new MediaEventDispatcher(
        mediaEventQueueProvider.get(),
        mediaReportDAOProvider.get(),
        mediaReportDispatcherServicesProvider.get(),
        scheduledExecutorServiceProvider.get(),
        reporterFactoryProvider.get());
  }

  /**
   * Wraps the same providers in a new factory, exactly as calling the constructor would.
   */
  public static Factory<MediaEventDispatcher> create(
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    return new MediaEventDispatcher_Factory(
        mediaEventQueueProvider,
        mediaReportDAOProvider,
        mediaReportDispatcherServicesProvider,
        scheduledExecutorServiceProvider,
        reporterFactoryProvider);
  }
}
