/*
 * Dagger factory for the LoadableNativeLibrary set contribution. It calls the module's no-argument
 * method, which constructs an AllocatorNativeLibrary.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory implements Factory<LoadableNativeLibrary> {
    private final ContentModule_Dagger module;

    public ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory(final ContentModule_Dagger module) {
        this.module = module;
    }

    @Override
    public LoadableNativeLibrary get() {
        // The module calls new each time, so every get returns a different AllocatorNativeLibrary
        // instance.
        return Preconditions.checkNotNull(module.providesMemoryAllocatorNativeLibrary(),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<LoadableNativeLibrary> create(final ContentModule_Dagger module) {
        return new ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory(module);
    }

    /**
     * Calls the module directly and skips the null check.
     */
    public static LoadableNativeLibrary proxyProvidesMemoryAllocatorNativeLibrary(final ContentModule_Dagger instance) {
        return instance.providesMemoryAllocatorNativeLibrary();
    }
}
