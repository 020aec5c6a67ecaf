package com.amazon.avod.media.framework.volume;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link VolumeManager}. Each get() builds a new instance from the providers.
 */
public final class VolumeManager_Factory implements Factory<VolumeManager> {
  private final Provider<Context> contextProvider;

  public VolumeManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VolumeManager get() {
    return new VolumeManager(contextProvider.get());
  }

  public static Factory<VolumeManager> create(Provider<Context> contextProvider) {
    return new VolumeManager_Factory(contextProvider);
  }
}
