/*
 * Routes each content-store request to a backing store chosen by session type. Content-cache
 * requests go directly to the file-backed store. Streaming and live-cache requests go to a
 * CacheAwareContentStore that combines the memory, file and manifest stores. Download and
 * progressive-playback requests go to a LegacyDownloadCompatibleContentStore wrapping the file
 * store. The injected constructor builds the routing map once, and afterwards getDelegate only
 * reads from it.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.inject.Inject;

/**
 * The {@link ContentStore} that handles all the content for Smooth Streaming player.
 */
public class CompositeSmoothStreamingContentStore extends AbstractDecoratingContentStore {
    // The different ways by which content store requests originate. These are used for looking up
    // the appropriate implementation.
    private final Map<ContentSessionType, SmoothStreamingContentStore> mSessionTypeStoreMap;

    /**
     * The dynamic manifest store is used only as the manifest store inside the cache-aware
     * wrapper, never as a direct delegate.
     */
    @Inject
    public CompositeSmoothStreamingContentStore(final MemoryBackedContentStore memoryBackedContentStore,
            final FileBackedContentStore fileBackedContentStore, final DynamicManifestContentStore dynamicManifestContentStore) {
        this(buildSessionTypeMap(memoryBackedContentStore, fileBackedContentStore, dynamicManifestContentStore));
    }

    @VisibleForTesting
    CompositeSmoothStreamingContentStore(final Map<ContentSessionType, SmoothStreamingContentStore> sessionTypeStoreMap){
        // The map is stored by reference without a copy, so later changes to it by the caller
        // change the routing.
        mSessionTypeStoreMap = sessionTypeStoreMap;
    }

    private static Map<ContentSessionType, SmoothStreamingContentStore> buildSessionTypeMap(
            final MediaComponentContentStore memoryBackedStore,
            final MediaComponentContentStore fileBackedStore,
            final ManifestContentStore manifestStore) {

        // One instance of each wrapper is built and shared by both session types that map to it.
        final LegacyDownloadCompatibleContentStore legacyDownloadCompatibleContentStore =
                new LegacyDownloadCompatibleContentStore(fileBackedStore);
        final CacheAwareContentStore cacheAwareContentStore =
                new CacheAwareContentStore(memoryBackedStore, fileBackedStore, manifestStore);

        // An EnumMap keyed on ContentSessionType; any session type not put below maps to null,
        // which makes the inherited forwarding methods throw NullPointerException.
        Map<ContentSessionType, SmoothStreamingContentStore> sessionTypeContentStoreMap = Maps.newEnumMap(ContentSessionType.class);
        sessionTypeContentStoreMap.put(ContentSessionType.CONTENT_CACHE, fileBackedStore);
        sessionTypeContentStoreMap.put(ContentSessionType.STREAMING, cacheAwareContentStore);
        sessionTypeContentStoreMap.put(ContentSessionType.LIVE_CACHE, cacheAwareContentStore);
        sessionTypeContentStoreMap.put(ContentSessionType.DOWNLOAD, legacyDownloadCompatibleContentStore);
        sessionTypeContentStoreMap.put(ContentSessionType.PROGRESSIVE_PLAYBACK, legacyDownloadCompatibleContentStore);

        return sessionTypeContentStoreMap;
    }

    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType contentSessionType) {
        // Returns null for a session type with no entry in the map.
        return mSessionTypeStoreMap.get(contentSessionType);
    }
}
