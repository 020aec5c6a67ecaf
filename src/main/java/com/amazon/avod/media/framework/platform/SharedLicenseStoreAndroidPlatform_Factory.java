/*
 * Dagger factory for SharedLicenseStoreAndroidPlatform. Each get() reads a Context from the
 * provider and passes it to a new instance, so no instance is cached or shared. The static create
 * method wraps a provider in a factory.
 */
package com.amazon.avod.media.framework.platform;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SharedLicenseStoreAndroidPlatform_Factory implements Factory<SharedLicenseStoreAndroidPlatform> {
  private final Provider<Context> contextProvider;

  public SharedLicenseStoreAndroidPlatform_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedLicenseStoreAndroidPlatform get() {
    return new SharedLicenseStoreAndroidPlatform(contextProvider.get());
  }

  public static Factory<SharedLicenseStoreAndroidPlatform> create(Provider<Context> contextProvider) {
    return new SharedLicenseStoreAndroidPlatform_Factory(contextProvider);
  }
}
