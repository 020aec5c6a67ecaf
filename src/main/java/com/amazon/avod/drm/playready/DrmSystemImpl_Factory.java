/*
 * Builds DrmSystemImpl instances for dependency injection. It holds six providers, and each get()
 * call asks every provider for its value and passes those values to the DrmSystemImpl constructor.
 * Whether a dependency is new or shared depends on the scope of its provider. create() is a static
 * shortcut to the constructor.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class DrmSystemImpl_Factory implements Factory<DrmSystemImpl> {
  /**
   * The providers are stored rather than resolved, so no dependency is fetched until get() is
   * called.
   */
  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  private final Provider<EventReporterFactory> eventReporterFactoryProvider;

  private final Provider<ExecutorService> executorServiceProvider;

  private final Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider;

  private final Provider<WidevineLicensingService> widevineLicensingServiceProvider;

  private final Provider<MediaProfiler> mediaProfilerProvider;

  /**
   * The providers are not checked for null; a null provider fails only when get() calls it.
   */
  public DrmSystemImpl_Factory(
      Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<EventReporterFactory> eventReporterFactoryProvider,
      Provider<ExecutorService> executorServiceProvider,
      Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider,
      Provider<WidevineLicensingService> widevineLicensingServiceProvider,
      Provider<MediaProfiler> mediaProfilerProvider) {
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
    this.executorServiceProvider = executorServiceProvider;
    this.playReadyLicensingServiceProvider = playReadyLicensingServiceProvider;
    this.widevineLicensingServiceProvider = widevineLicensingServiceProvider;
    this.mediaProfilerProvider = mediaProfilerProvider;
  }

  /**
   * Each call builds a new DrmSystemImpl. The arguments must keep the constructor's parameter
   * order: renderer scheme controller, event reporter factory, executor, PlayReady service,
   * Widevine service, then profiler.
   */
  @Override
  public DrmSystemImpl get() {
    return new DrmSystemImpl(
        rendererSchemeControllerProvider.get(),
        eventReporterFactoryProvider.get(),
        executorServiceProvider.get(),
        playReadyLicensingServiceProvider.get(),
        widevineLicensingServiceProvider.get(),
        mediaProfilerProvider.get());
  }

  /**
   * Gives the same result as the constructor, but typed as the Factory interface so that callers
   * depend only on get().
   */
  public static Factory<DrmSystemImpl> create(
      Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<EventReporterFactory> eventReporterFactoryProvider,
      Provider<ExecutorService> executorServiceProvider,
      Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider,
      Provider<WidevineLicensingService> widevineLicensingServiceProvider,
      Provider<MediaProfiler> mediaProfilerProvider) {
    return new DrmSystemImpl_Factory(
        rendererSchemeControllerProvider,
        eventReporterFactoryProvider,
        executorServiceProvider,
        playReadyLicensingServiceProvider,
        widevineLicensingServiceProvider,
        mediaProfilerProvider);
  }
}
