/*
 * Returns the ContentUrlFetcher that the module picks, feeding it the AVODContentUrlFetcher taken
 * from its provider. If the module returns null, the get() fails with a NullPointerException
 * carrying the message shown, so null never reaches the code that injects the fetcher. The static
 * proxy makes the same module call without a provider and without the null check.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.media.service.AVODContentUrlFetcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MediaModule_Dagger#provideContentUrlFetcher}. Each get() calls the module again.
 */
public final class MediaModule_Dagger_ProvideContentUrlFetcherFactory implements Factory<ContentUrlFetcher> {
  private final MediaModule_Dagger module;

  /**
   * Held as a provider and not resolved in create, so the AVOD fetcher is first looked up or built
   * when get() runs.
   */
  private final Provider<AVODContentUrlFetcher> mobileAvodUrlFetcherProvider;

  public MediaModule_Dagger_ProvideContentUrlFetcherFactory(MediaModule_Dagger module, Provider<AVODContentUrlFetcher> mobileAvodUrlFetcherProvider) {
    this.module = module;
    this.mobileAvodUrlFetcherProvider = mobileAvodUrlFetcherProvider;
  }

  @Override
  public ContentUrlFetcher get() {
    return Preconditions.checkNotNull(
        module.provideContentUrlFetcher(mobileAvodUrlFetcherProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentUrlFetcher> create(MediaModule_Dagger module, Provider<AVODContentUrlFetcher> mobileAvodUrlFetcherProvider) {
    return new MediaModule_Dagger_ProvideContentUrlFetcherFactory(module, mobileAvodUrlFetcherProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideContentUrlFetcher}. */
  public static ContentUrlFetcher proxyProvideContentUrlFetcher(MediaModule_Dagger instance, AVODContentUrlFetcher mobileAvodUrlFetcher) {
    return instance.provideContentUrlFetcher(mobileAvodUrlFetcher);
  }
}
