/*
 * Builds a MediaEventQueue by handing the module a MediaEventDAO drawn from a provider, the type
 * the DAO factory produces. get() draws a DAO from the provider on each call. create wraps the
 * constructor, and the proxy calls the module directly with a DAO the caller already has.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.dao.MediaEventDAO;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MediaEventModule_Dagger#provideMediaEventQueue}. Each get() calls the module again.
 */
public final class MediaEventModule_Dagger_ProvideMediaEventQueueFactory implements Factory<MediaEventQueue> {
  private final MediaEventModule_Dagger module;

  private final Provider<MediaEventDAO> daoProvider;

  public MediaEventModule_Dagger_ProvideMediaEventQueueFactory(MediaEventModule_Dagger module, Provider<MediaEventDAO> daoProvider) {
    this.module = module;
    this.daoProvider = daoProvider;
  }

  @Override
  public MediaEventQueue get() {
    // A null queue from the module throws NullPointerException with this message, so get() never
    // returns null.
    return Preconditions.checkNotNull(
        module.provideMediaEventQueue(daoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaEventQueue> create(MediaEventModule_Dagger module, Provider<MediaEventDAO> daoProvider) {
    return new MediaEventModule_Dagger_ProvideMediaEventQueueFactory(module, daoProvider);
  }

  /** Proxies {@link MediaEventModule_Dagger#provideMediaEventQueue}. */
  public static MediaEventQueue proxyProvideMediaEventQueue(MediaEventModule_Dagger instance, MediaEventDAO dao) {
    // Skips the null check that get() makes and returns the module's result unchanged.
    return instance.provideMediaEventQueue(dao);
  }
}
