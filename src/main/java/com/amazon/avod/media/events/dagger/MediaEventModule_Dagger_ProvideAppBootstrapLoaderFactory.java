/*
 * Supplies AloysiusBootstrapLoader instances to the dependency graph. It pulls each of the
 * loader's five dependencies from its own Provider and hands them to
 * MediaEventModule_Dagger.provideAppBootstrapLoader. The providers are stored at construction and
 * only read when get() runs, so nothing is built until a loader is requested. Because the module
 * method calls new on every invocation, each get() yields a fresh loader unless the caller wraps
 * this factory in a caching provider.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory implements Factory<AloysiusBootstrapLoader> {
  /**
   * Module instance whose provide method does the actual construction; MediaEventModule_Dagger
   * keeps no fields, so any instance of it produces the same result.
   */
  private final MediaEventModule_Dagger module;

  private final Provider<MediaReportClient> mediaReportClientProvider;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;

  private final Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider;

  private final Provider<ScheduledExecutorService> executorServiceProvider;

  public MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory(MediaEventModule_Dagger module,
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> executorServiceProvider) {
    this.module = module;
    this.mediaReportClientProvider = mediaReportClientProvider;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
    this.mediaReportDispatcherServicesProvider = mediaReportDispatcherServicesProvider;
    this.executorServiceProvider = executorServiceProvider;
  }

  @Override
  public AloysiusBootstrapLoader get() {
    // Java evaluates arguments left to right, so on every call the client, queue, dispatcher,
    // dispatcher services and executor are resolved in that order, each through its provider. If
    // the module method returned null, checkNotNull throws a NullPointerException with this
    // message instead of letting null reach the injection site.
    return Preconditions.checkNotNull(module.provideAppBootstrapLoader(mediaReportClientProvider.get(), mediaEventQueueProvider.get(), mediaEventDispatcherProvider.get(), mediaReportDispatcherServicesProvider.get(), executorServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static equivalent of the constructor, taking the same providers in the same order.
   */
  public static Factory<AloysiusBootstrapLoader> create(MediaEventModule_Dagger module,
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> executorServiceProvider) {
    return new MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory(module, mediaReportClientProvider, mediaEventQueueProvider, mediaEventDispatcherProvider, mediaReportDispatcherServicesProvider, executorServiceProvider);
  }
}
