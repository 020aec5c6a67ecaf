/*
 * Dagger factory that builds a new AndroidDrmContentRegistry on each get() from the Context its
 * provider supplies at that moment; create wraps a given provider in such a factory.
 */
package com.amazon.avod.drm.db;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidDrmContentRegistry_Factory implements Factory<AndroidDrmContentRegistry> {
  private final Provider<Context> contextProvider;

  public AndroidDrmContentRegistry_Factory(Provider<Context> contextProvider) {  
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidDrmContentRegistry get() {  
    return new AndroidDrmContentRegistry(contextProvider.get());
  }

  public static Factory<AndroidDrmContentRegistry> create(Provider<Context> contextProvider) {  
    return new AndroidDrmContentRegistry_Factory(contextProvider);
  }
}
