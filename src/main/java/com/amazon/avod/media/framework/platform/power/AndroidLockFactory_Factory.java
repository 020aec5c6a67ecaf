/*
 * Builds a new AndroidLockFactory on each get(), from the Android Context the provider returns at
 * that moment.
 */
package com.amazon.avod.media.framework.platform.power;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link AndroidLockFactory}. Each get() builds a new instance from the providers.
 */
public final class AndroidLockFactory_Factory implements Factory<AndroidLockFactory> {
  private final Provider<Context> contextProvider;

  public AndroidLockFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidLockFactory get() {
    // Nothing is cached, so each call yields a separate lock factory.
    return new AndroidLockFactory(contextProvider.get());
  }

  public static Factory<AndroidLockFactory> create(Provider<Context> contextProvider) {
    return new AndroidLockFactory_Factory(contextProvider);
  }
}
