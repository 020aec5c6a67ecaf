/*
 * Lets Dagger build BatteryInfoProvider through a factory. create() only wraps the Context
 * provider, and the Context is pulled from it on each get(), not when the factory is made.
 */
package com.amazon.avod.playback.capability;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link BatteryInfoProvider}. Each get() builds a new instance from the providers.
 */
public final class BatteryInfoProvider_Factory implements Factory<BatteryInfoProvider> {
  private final Provider<Context> contextProvider;

  public BatteryInfoProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BatteryInfoProvider get() {
    return new BatteryInfoProvider(contextProvider.get());
  }

  public static Factory<BatteryInfoProvider> create(Provider<Context> contextProvider) {
    return new BatteryInfoProvider_Factory(contextProvider);
  }
}
