/*
 * Dagger factory for FileBackedContentStore. It pulls a Context, a FileSystem and an
 * ExecutorService from their providers and passes them to
 * ContentModule_Dagger.provideFileBackedComponentContentStore. The static create method builds the
 * factory from the module and the three providers. The proxy method calls the module directly with
 * arguments that are already resolved.
 */
package com.amazon.avod.content.guice;

import android.content.Context;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.media.framework.platform.FileSystem;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory implements Factory<FileBackedContentStore> {
    private final ContentModule_Dagger module;
    private final Provider<Context> contextProvider;
    private final Provider<FileSystem> fileSystemProvider;
    private final Provider<ExecutorService> backgroundExecutorServiceProvider;

    public ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory(final ContentModule_Dagger module, final Provider<Context> contextProvider,
        final Provider<FileSystem> fileSystemProvider, final Provider<ExecutorService> backgroundExecutorServiceProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.fileSystemProvider = fileSystemProvider;
        this.backgroundExecutorServiceProvider = backgroundExecutorServiceProvider;
    }

    @Override
    public FileBackedContentStore get() {
        // All three providers are read on every call, and the module's @Singleton is not enforced
        // here. Each get therefore builds a new store unless a scoping provider wraps this
        // factory. A null result throws NullPointerException with the message shown.
        return Preconditions.checkNotNull(module.provideFileBackedComponentContentStore(contextProvider.get(), fileSystemProvider.get(),
            backgroundExecutorServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<FileBackedContentStore> create(final ContentModule_Dagger module, final Provider<Context> contextProvider,
        final Provider<FileSystem> fileSystemProvider, final Provider<ExecutorService> backgroundExecutorServiceProvider) {
        return new ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory(module, contextProvider, fileSystemProvider,
            backgroundExecutorServiceProvider);
    }

    /**
     * Unlike get, this returns whatever the module returns without the null check.
     */
    public static FileBackedContentStore proxyProvideFileBackedComponentContentStore(final ContentModule_Dagger instance,
          final Context context, final FileSystem fileSystem, final ExecutorService backgroundExecutorService) {
        return instance.provideFileBackedComponentContentStore(context, fileSystem, backgroundExecutorService);
    }
}
