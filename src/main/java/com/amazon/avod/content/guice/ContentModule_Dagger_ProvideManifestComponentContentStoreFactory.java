/*
 * Dagger factory that supplies DynamicManifestContentStore by calling the module's no-argument
 * provider method. get null-checks the result, while the static proxy calls the module directly
 * without that check.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_Dagger_ProvideManifestComponentContentStoreFactory implements Factory<DynamicManifestContentStore> {
    private final ContentModule_Dagger module;

    public ContentModule_Dagger_ProvideManifestComponentContentStoreFactory(final ContentModule_Dagger module) {
        this.module = module;
    }

    @Override
    public DynamicManifestContentStore get() {
        // The module method calls new, so a single instance comes only from scoping applied around
        // this factory.
        return Preconditions.checkNotNull(module.provideManifestComponentContentStore(),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DynamicManifestContentStore> create(final ContentModule_Dagger module) {
        return new ContentModule_Dagger_ProvideManifestComponentContentStoreFactory(module);
    }

    public static DynamicManifestContentStore proxyProvideManifestComponentContentStore(final ContentModule_Dagger instance) {
        return instance.provideManifestComponentContentStore();
    }
}
