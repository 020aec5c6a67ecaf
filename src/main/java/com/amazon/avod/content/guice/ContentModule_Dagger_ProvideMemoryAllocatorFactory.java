/*
 * Dagger factory for the MemoryAllocator binding. It resolves a PlaybackNativeLibrariesLoader from
 * its provider and passes it to the module, which returns a NativeMemoryAllocatorJni. create
 * builds the factory, and the static proxy calls the module with a loader that is already
 * resolved.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideMemoryAllocatorFactory implements Factory<MemoryAllocator> {
    private final ContentModule_Dagger module;
    private final Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider;

    public ContentModule_Dagger_ProvideMemoryAllocatorFactory(final ContentModule_Dagger module,
        final Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
        this.module = module;
        this.nativeLibrariesLoaderProvider = nativeLibrariesLoaderProvider;
    }

    @Override
    public MemoryAllocator get() {
        // The loader is fetched before the module method runs, so a failure resolving it surfaces
        // here before any allocator exists. A null allocator throws NullPointerException.
        return Preconditions.checkNotNull(module.provideMemoryAllocator(nativeLibrariesLoaderProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<MemoryAllocator> create(final ContentModule_Dagger module,
        final Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
        return new ContentModule_Dagger_ProvideMemoryAllocatorFactory(module, nativeLibrariesLoaderProvider);
    }

    /**
     * Returns the module's result unchecked, null included.
     */
    public static MemoryAllocator proxyProvideMemoryAllocator(final ContentModule_Dagger instance,
          final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        return instance.provideMemoryAllocator(nativeLibrariesLoader);
    }
}
