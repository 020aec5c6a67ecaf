/*
 * Dagger factory for SingleFileContentStore. It resolves a FileBackedContentStore from its
 * provider and hands it to the module, which wraps it in a new single-file store. The static proxy
 * takes the file-backed store already resolved.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory implements Factory<SingleFileContentStore> {
    private final ContentModule_Dagger module;
    private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

    public ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory(final ContentModule_Dagger module,
        final Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
        this.module = module;
        this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
    }

    @Override
    public SingleFileContentStore get() {
        // The module calls new each time, so sharing one single-file store depends on scoping
        // around this factory. A null result throws NullPointerException.
        return Preconditions.checkNotNull(module.provideSingleFileComponentContentStore(fileBackedContentStoreProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<SingleFileContentStore> create(final ContentModule_Dagger module,
        final Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
        return new ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory(module, fileBackedContentStoreProvider);
    }

    /**
     * Returns the module's result without the null check done in get.
     */
    public static SingleFileContentStore proxyProvideSingleFileComponentContentStore(final ContentModule_Dagger instance,
          final FileBackedContentStore fileBackedContentStore) {
        return instance.provideSingleFileComponentContentStore(fileBackedContentStore);
    }
}
