/*
 * Dagger factory that exposes DrmLicenseCleaner as a MediaComponent binding. It passes the cleaner
 * from its provider through DrmModule_Dagger.provideLicenseCleaner.
 */
package com.amazon.avod.drm;

import com.amazon.avod.media.framework.MediaComponent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DrmModule_Dagger_ProvideLicenseCleanerFactory implements Factory<MediaComponent> {
  private final DrmModule_Dagger module;

  private final Provider<DrmLicenseCleaner> cleanerProvider;

  public DrmModule_Dagger_ProvideLicenseCleanerFactory(
      DrmModule_Dagger module, Provider<DrmLicenseCleaner> cleanerProvider) {
    this.module = module;
    this.cleanerProvider = cleanerProvider;
  }

  @Override
  public MediaComponent get() {
    // If the module method returns null, this fails with a NullPointerException carrying the
    // message below, instead of injecting null.
    return Preconditions.checkNotNull(
        module.provideLicenseCleaner(cleanerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaComponent> create(
      DrmModule_Dagger module, Provider<DrmLicenseCleaner> cleanerProvider) {
    return new DrmModule_Dagger_ProvideLicenseCleanerFactory(module, cleanerProvider);
  }

  /** Proxies {@link DrmModule_Dagger#provideLicenseCleaner(DrmLicenseCleaner)}. */
  public static MediaComponent proxyProvideLicenseCleaner(
      DrmModule_Dagger instance, DrmLicenseCleaner cleaner) {
    // Direct call to the module method, without the null check applied in get().
    return instance.provideLicenseCleaner(cleaner);
  }
}
