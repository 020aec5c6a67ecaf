/*
 * Passes the shared media system context from its provider to the module's provideAppContext and
 * returns the Context it gets back. A null result fails the call with a NullPointerException
 * instead of reaching the code that injects it. create builds the factory a component holds. The
 * static proxy calls the module directly with a context already in hand, without the null check.
 */
package com.amazon.avod.media.guice;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MediaModule_Dagger#provideAppContext}. Each get() calls the module again.
 */
public final class MediaModule_Dagger_ProvideAppContextFactory implements Factory<Context> {
  private final MediaModule_Dagger module;

  private final Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

  public MediaModule_Dagger_ProvideAppContextFactory(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    this.module = module;
    this.mediaSystemSharedContextProvider = mediaSystemSharedContextProvider;
  }

  @Override
  public Context get() {
    // The shared context is asked for on every call, so the provider's scope decides whether the
    // module sees the same object each time.
    return Preconditions.checkNotNull(
        module.provideAppContext(mediaSystemSharedContextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    return new MediaModule_Dagger_ProvideAppContextFactory(module, mediaSystemSharedContextProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideAppContext}. */
  public static Context proxyProvideAppContext(MediaModule_Dagger instance, MediaSystemSharedContext mediaSystemSharedContext) {
    return instance.provideAppContext(mediaSystemSharedContext);
  }
}
