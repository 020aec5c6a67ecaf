/*
 * Dagger factory for the SmoothStreamingContentStore interface. The module returns its
 * CompositeSmoothStreamingContentStore argument unchanged, so the result is whatever the composite
 * provider supplies, typed as the interface. The static proxy does the same with a composite store
 * that is already resolved.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory implements Factory<SmoothStreamingContentStore> {
    private final ContentModule_Dagger module;
    private final Provider<CompositeSmoothStreamingContentStore> compositeSsContentStoreProvider;

    public ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory(final ContentModule_Dagger module,
        final Provider<CompositeSmoothStreamingContentStore> compositeSsContentStoreProvider) {
        this.module = module;
        this.compositeSsContentStoreProvider = compositeSsContentStoreProvider;
    }

    @Override
    public SmoothStreamingContentStore get() {
        // No new object is created here. A null from the composite provider passes through the
        // module and is rejected with NullPointerException.
        return Preconditions.checkNotNull(module.provideSmoothStreamingContentStore(compositeSsContentStoreProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<SmoothStreamingContentStore> create(final ContentModule_Dagger module,
        final Provider<CompositeSmoothStreamingContentStore> compositeSsContentStoreProvider) {
        return new ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory(module, compositeSsContentStoreProvider);
    }

    /**
     * Returns the composite store as the interface without checking it for null.
     */
    public static SmoothStreamingContentStore proxyProvideSmoothStreamingContentStore(final ContentModule_Dagger instance,
          final CompositeSmoothStreamingContentStore compositeSsContentStore) {
        return instance.provideSmoothStreamingContentStore(compositeSsContentStore);
    }
}
