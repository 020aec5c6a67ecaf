/*
 * Supplies the session's ContentStore to dependency injection. Each get() takes a
 * CompositeSmoothStreamingContentStore from its provider, passes it to the module's
 * provideContentStore and refuses a null result. The static create builds the factory.
 * proxyProvideContentStore calls the same module method directly, without the null check.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideContentStoreFactory implements Factory<ContentStore> {
  private final ContentModule_Dagger module;

  private final Provider<CompositeSmoothStreamingContentStore> compositeSsContentStoreProvider;

  public ContentModule_Dagger_ProvideContentStoreFactory(
      ContentModule_Dagger module,
      Provider<CompositeSmoothStreamingContentStore> compositeSsContentStoreProvider) {
    this.module = module;
    this.compositeSsContentStoreProvider = compositeSsContentStoreProvider;
  }

  @Override
  public ContentStore get() {
    // A null from the module method becomes a NullPointerException with this message, so get()
    // never hands null to its callers.
    return Preconditions.checkNotNull(
        module.provideContentStore(compositeSsContentStoreProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentStore> create(
      ContentModule_Dagger module,
      Provider<CompositeSmoothStreamingContentStore> compositeSsContentStoreProvider) {
    return new ContentModule_Dagger_ProvideContentStoreFactory(module, compositeSsContentStoreProvider);
  }

  /** Proxies {@link ContentModule_Dagger#provideContentStore(CompositeSmoothStreamingContentStore)}. */
  public static ContentStore proxyProvideContentStore(
      ContentModule_Dagger instance, CompositeSmoothStreamingContentStore compositeSsContentStore) {
    return instance.provideContentStore(compositeSsContentStore);
  }
}
