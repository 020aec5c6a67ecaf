/*
 * Dagger uses this factory to build a DrmLicenseCleaner from three providers: the DRM system, the
 * PlayReady licensing service and an executor. The providers are stored as given, so no dependency
 * is looked up until get() is called. The static create() builds the factory from the same three
 * providers.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.playready.PlayReadyLicensingService;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class DrmLicenseCleaner_Factory implements Factory<DrmLicenseCleaner> {
  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<PlayReadyLicensingService> licensingServiceProvider;

  private final Provider<ExecutorService> executorProvider;

  public DrmLicenseCleaner_Factory(
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<PlayReadyLicensingService> licensingServiceProvider,
      Provider<ExecutorService> executorProvider) {
    this.drmSystemProvider = drmSystemProvider;
    this.licensingServiceProvider = licensingServiceProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public DrmLicenseCleaner get() {
    // Each call builds a new cleaner and fetches all three dependencies from their providers at
    // that moment, in constructor order.
    return new DrmLicenseCleaner(
        drmSystemProvider.get(), licensingServiceProvider.get(), executorProvider.get());
  }

  public static Factory<DrmLicenseCleaner> create(
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<PlayReadyLicensingService> licensingServiceProvider,
      Provider<ExecutorService> executorProvider) {
    return new DrmLicenseCleaner_Factory(drmSystemProvider, licensingServiceProvider, executorProvider);
  }
}
