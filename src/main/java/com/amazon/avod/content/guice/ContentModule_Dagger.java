/*
 * Dagger module that wires the content storage layer. A single FileBackedContentStore, built from
 * a Context, FileSystem and background ExecutorService, is reused by the memory-backed store, the
 * single-file store and the MediaComponent set. The memory-backed store also takes a
 * NativeMemoryAllocatorJni created from the native libraries loader. Its companion
 * AllocatorNativeLibrary goes into the set of loadable native libraries. Both the ContentStore and
 * SmoothStreamingContentStore interfaces resolve to CompositeSmoothStreamingContentStore, and
 * NetworkHistoryManager resolves to MultiNetworkHistoryManager.
 */
package com.amazon.avod.content.guice;

import android.content.Context;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.smoothstream.storage.AllocatorNativeLibrary;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.NativeMemoryAllocatorJni;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;

import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.util.concurrent.ExecutorService;

import javax.inject.Singleton;

@dagger.Module
public class ContentModule_Dagger {

    /**
     * Singleton, so every provider below that asks for a FileBackedContentStore receives this same
     * instance within the component.
     */
    @Provides @Singleton FileBackedContentStore provideFileBackedComponentContentStore(final Context context, final FileSystem fileSystem, final ExecutorService backgroundExecutorService) {
        return new FileBackedContentStore(context, fileSystem, backgroundExecutorService);
    }

    @Provides @Singleton DynamicManifestContentStore provideManifestComponentContentStore() {
        return new DynamicManifestContentStore();
    }

    /**
     * Returns the JNI-backed implementation whenever a MemoryAllocator is requested; it depends on
     * the playback native libraries loader.
     */
    @Provides @Singleton MemoryAllocator provideMemoryAllocator(final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        return new NativeMemoryAllocatorJni(nativeLibrariesLoader);
    }

    @Provides @Singleton MemoryBackedContentStore provideMemoryBackedComponentContentStore(
            final MemoryAllocator memoryAllocator, final FileBackedContentStore fileBackedContentStore) {

        return new MemoryBackedContentStore(memoryAllocator, fileBackedContentStore);
    }

    @Provides @Singleton SingleFileContentStore provideSingleFileComponentContentStore(final FileBackedContentStore fileBackedContentStore) {
        return new SingleFileContentStore(fileBackedContentStore);
    }

    /**
     * This binding has no scope, so it forwards whatever instance the binding for
     * CompositeSmoothStreamingContentStore supplies.
     */
    @Provides ContentStore provideContentStore(final CompositeSmoothStreamingContentStore compositeSsContentStore) {
        return compositeSsContentStore;
    }

    /**
     * Binds a second interface to the same composite store, so ContentStore and
     * SmoothStreamingContentStore callers reach one implementation class.
     */
    @Provides SmoothStreamingContentStore provideSmoothStreamingContentStore(final CompositeSmoothStreamingContentStore compositeSsContentStore) {
        return compositeSsContentStore;
    }

    /**
     * Exposes the multi-network manager under the NetworkHistoryManager interface as a singleton
     * binding.
     */
    @Provides @Singleton NetworkHistoryManager provideNetworkHistoryManager(final MultiNetworkHistoryManager multiNetworkHistoryManager) {
        return multiNetworkHistoryManager;
    }

    @Provides @IntoSet MediaComponent providesMediaComponent(final FileBackedContentStore fileBackedContentStore) {
        return fileBackedContentStore;
    }

    /**
     * This contribution has no scope, so each call constructs a new AllocatorNativeLibrary for the
     * LoadableNativeLibrary set.
     */
    @Provides @IntoSet LoadableNativeLibrary providesMemoryAllocatorNativeLibrary() {
        return new AllocatorNativeLibrary();
    }
}
