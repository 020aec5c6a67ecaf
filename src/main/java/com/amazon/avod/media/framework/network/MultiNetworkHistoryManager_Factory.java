/*
 * Builds a new MultiNetworkHistoryManager on each get(), from the Android Context the provider
 * returns at that moment.
 */
package com.amazon.avod.media.framework.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MultiNetworkHistoryManager}. Each get() builds a new instance from the providers.
 */
public final class MultiNetworkHistoryManager_Factory implements Factory<MultiNetworkHistoryManager> {
  private final Provider<Context> contextProvider;

  public MultiNetworkHistoryManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MultiNetworkHistoryManager get() {
    // Two calls give two managers; any sharing must come from scoping around this factory.
    return new MultiNetworkHistoryManager(contextProvider.get());
  }

  public static Factory<MultiNetworkHistoryManager> create(Provider<Context> contextProvider) {
    return new MultiNetworkHistoryManager_Factory(contextProvider);
  }
}
