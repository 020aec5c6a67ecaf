/*
 * Dagger factory that builds a new AndroidPlatform on each get() from the Context the provider
 * returns at that moment. Nothing is cached, and the public constructor supplies the storage
 * helper and handler.
 */
package com.amazon.avod.media.framework.platform;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidPlatform_Factory implements Factory<AndroidPlatform> {
  private final Provider<Context> contextProvider;

  public AndroidPlatform_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidPlatform get() {
    return new AndroidPlatform(contextProvider.get());
  }

  public static Factory<AndroidPlatform> create(Provider<Context> contextProvider) {
    return new AndroidPlatform_Factory(contextProvider);
  }
}
