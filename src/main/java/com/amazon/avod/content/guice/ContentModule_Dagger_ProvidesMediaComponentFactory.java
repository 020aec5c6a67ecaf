/*
 * Dagger factory for the MediaComponent set contribution. The module returns the
 * FileBackedContentStore from the provider unchanged, so the contributed element is that store
 * typed as MediaComponent. The static proxy does the same with a store that is already resolved.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.media.framework.MediaComponent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvidesMediaComponentFactory implements Factory<MediaComponent> {
    private final ContentModule_Dagger module;
    private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

    public ContentModule_Dagger_ProvidesMediaComponentFactory(final ContentModule_Dagger module,
        final Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
        this.module = module;
        this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
    }

    @Override
    public MediaComponent get() {
        // A null from the file-backed store provider reaches the module unchanged and is rejected
        // here with NullPointerException.
        return Preconditions.checkNotNull(module.providesMediaComponent(fileBackedContentStoreProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<MediaComponent> create(final ContentModule_Dagger module,
        final Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
        return new ContentModule_Dagger_ProvidesMediaComponentFactory(module, fileBackedContentStoreProvider);
    }

    public static MediaComponent proxyProvidesMediaComponent(final ContentModule_Dagger instance,
          final FileBackedContentStore fileBackedContentStore) {
        return instance.providesMediaComponent(fileBackedContentStore);
    }
}
