/*
 * Dagger factory for MemoryBackedContentStore. It fetches a MemoryAllocator and a
 * FileBackedContentStore from their own providers and passes both to the module method, which
 * wraps them in a new memory-backed store. The static proxy takes both dependencies already
 * resolved and skips the null check that get performs.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory implements Factory<MemoryBackedContentStore> {
    private final ContentModule_Dagger module;
    private final Provider<MemoryAllocator> memoryAllocatorProvider;
    private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

    public ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory(final ContentModule_Dagger module,
        final Provider<MemoryAllocator> memoryAllocatorProvider, final Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
        this.module = module;
        this.memoryAllocatorProvider = memoryAllocatorProvider;
        this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
    }

    @Override
    public MemoryBackedContentStore get() {
        // The allocator provider is read before the file-backed store provider, following argument
        // order. Whether repeated calls see the same allocator and file-backed store depends on
        // those providers. A null store throws NullPointerException.
        return Preconditions.checkNotNull(module.provideMemoryBackedComponentContentStore(memoryAllocatorProvider.get(),
            fileBackedContentStoreProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<MemoryBackedContentStore> create(final ContentModule_Dagger module, final Provider<MemoryAllocator> memoryAllocatorProvider,
        final Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
        return new ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory(module, memoryAllocatorProvider, fileBackedContentStoreProvider);
    }

    /**
     * Returns the module's result directly, without checking it for null.
     */
    public static MemoryBackedContentStore proxyProvideMemoryBackedComponentContentStore(final ContentModule_Dagger instance, final MemoryAllocator memoryAllocator,
          final FileBackedContentStore fileBackedContentStore) {
        return instance.provideMemoryBackedComponentContentStore(memoryAllocator, fileBackedContentStore);
    }
}
