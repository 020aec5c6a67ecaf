/*
 * Adapts the module's executor binding into a Dagger Factory. Each get resolves the shared media
 * context, asks the module for that context's executor and refuses null. The result therefore
 * tracks whatever executor the context holds at the time of the call.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_ProvideExecutorServiceFactory
    implements Factory<ExecutorService> {
  /**
   * Module instance used to reach its package-private method.
   */
  private final MediaModule_Dagger module;

  /**
   * Resolved again on every get, before the executor is read from it.
   */
  private final Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

  public MediaModule_Dagger_ProvideExecutorServiceFactory(
      MediaModule_Dagger module,
      Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    this.module = module;
    this.mediaSystemSharedContextProvider = mediaSystemSharedContextProvider;
  }

  @Override
  public ExecutorService get() {
    // Fails with NullPointerException and this message if the shared context holds no executor.
    return Preconditions.checkNotNull(
        module.provideExecutorService(mediaSystemSharedContextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Wiring only; the shared context is not touched until get runs.
   */
  public static Factory<ExecutorService> create(
      MediaModule_Dagger module,
      Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    return new MediaModule_Dagger_ProvideExecutorServiceFactory(
        module, mediaSystemSharedContextProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideExecutorService}. */
  public static ExecutorService proxyProvideExecutorService(
      MediaModule_Dagger instance, MediaSystemSharedContext mediaSystemSharedContext) {
    // Reads the executor from a context the caller supplies, without any null check.
    return instance.provideExecutorService(mediaSystemSharedContext);
  }
}
