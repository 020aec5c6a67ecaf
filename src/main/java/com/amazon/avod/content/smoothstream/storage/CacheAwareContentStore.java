/*
 * Serves streaming-session requests from a memory-backed fragment store and a file-backed cache,
 * plus a manifest store when a config flag is set. Fragment reads check the memory store first and
 * fall back to the file store, which is always addressed with the CONTENT_CACHE session type
 * rather than the caller's type. Manifests are looked up in the manifest store, then the file
 * store, then the memory store. Operations not overridden here, including fragment and stat-file
 * writes, reach only the memory store through getDelegate, while manifest writes go to the
 * manifest store when the flag is on. Error deletes and fragment releases touch both backing
 * stores.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.util.URLUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cache-aware {@link ContentStore}.
 * This class looks into both the file- and memory-backed {@link ContentStore}s (depending on whether
 * the relevant targets are available) to return a result.
 * Usually the read-only operations will be issued against both stores for the most complete answer.
 * When writing, only the memory-backed store (or the manifest store, for manifests) will be interacted with.
 */
class CacheAwareContentStore extends AbstractDecoratingContentStore {
    /**
     * Every call into the file-backed store passes this type instead of the caller's, so that
     * store handles these requests as content-cache requests whatever the caller's session type
     * is.
     */
    private static final ContentSessionType CACHE_SESSION_TYPE_OVERRIDE = ContentSessionType.CONTENT_CACHE;

    /**
     * Fixed at construction; when false, the manifest store is never read, written or released by
     * this class.
     */
    private final boolean shouldUseManifestContentStore;

    private final MediaComponentContentStore mMemoryBackedStore;
    private final MediaComponentContentStore mFileBackedStore;
    private final ManifestContentStore mManifestContentStore;

    public CacheAwareContentStore(@Nonnull final MediaComponentContentStore memoryBackedStore,
                                  @Nonnull final MediaComponentContentStore fileBackedStore,
                                  @Nonnull final ManifestContentStore manifestContentStore){
        // The public constructor reads the flag from the playback config singleton, and the
        // package-private one lets tests inject it.
        this(memoryBackedStore, fileBackedStore, manifestContentStore,
                SmoothStreamingPlaybackConfig.INSTANCE.shouldUseManifestContentStore());
    }

    @VisibleForTesting
    CacheAwareContentStore(@Nonnull final MediaComponentContentStore memoryBackedStore,
                                  @Nonnull final MediaComponentContentStore fileBackedStore,
                                  @Nonnull final ManifestContentStore manifestContentStore, boolean shouldUseManifestContentStore){
        this.shouldUseManifestContentStore = shouldUseManifestContentStore;
        // All three stores are required; construction fails at once with a NullPointerException
        // naming the missing argument.
        mMemoryBackedStore = Preconditions.checkNotNull(memoryBackedStore, "memoryBackedStore");
        mFileBackedStore = Preconditions.checkNotNull(fileBackedStore, "fileBackedStore");
        mManifestContentStore = Preconditions.checkNotNull(manifestContentStore, "manifestStore");
    }

    /**
     * Used only to build the URL for the error in getBestQualityAvailable; returns null when the
     * context has no URL selector, and that null is then handed to uri.getAbsoluteUrl.
     */
    @Nullable
    private String getManifestUrl(final ContentSessionContext context) {
        ContentUrlSelector contentUrlSelector = context.getContentUrlSelector();
        if (contentUrlSelector == null){
            return null;
        }
        return contentUrlSelector.getCurrentContentUrl().getUrl();
    }

    @Override
    public void deleteErroredContent(final ContentSessionType contentSessionType, final File storagePath,
                                     final PlayableContent content) {
        // The file copy is released under CONTENT_CACHE and the memory copy under the caller's
        // type; the manifest store is released only when the flag is on.
        mFileBackedStore.releaseContent(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content);
        mMemoryBackedStore.releaseContent(contentSessionType, storagePath, content);
        if (shouldUseManifestContentStore){
            mManifestContentStore.releaseContent(contentSessionType, storagePath, content);
        }
    }

    @Override
    public void deleteErroredFragment(final ContentSessionContext context,
                                      final SmoothStreamingURI uri) {
        final PlayableContent content = context.getContent();
        final String encodeId = context.getAudioVideoUrls().getEncodeId();
        final File storagePath = context.getStoragePath();
        // The file store is asked to delete only when it holds some quality of this fragment,
        // while the memory store is told to delete at all qualities without a check.
        if (mFileBackedStore.isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri)) {
            mFileBackedStore.deleteFragmentAtAllQualities(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri);
        }

        mMemoryBackedStore.deleteFragmentAtAllQualities(context.getSessionType(), storagePath, content, encodeId, uri);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext context,
                                                      final SmoothStreamingURI uri) throws ContentException {
        final PlayableContent content = context.getContent();
        final String encodeId = context.getAudioVideoUrls().getEncodeId();
        final File storagePath = context.getStoragePath();

        // Get the best available from any of the stores
        int fileBestQuality = Integer.MIN_VALUE;
        // Integer.MIN_VALUE marks a store with no copy; being negative, it fails the >= 0 test
        // below and always loses in Math.max against a real bitrate.
        int memoryBestQuality = Integer.MIN_VALUE;

        if (mFileBackedStore.isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri)) {
            final SmoothStreamingURI storedUrl = mFileBackedStore.getBestQualityAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri);
            // Only the bitrate of the stored quality is kept, so the two stores can be compared as
            // plain numbers.
            fileBestQuality = storedUrl.getQualityLevel().getBitrate();
        }

        final ContentSessionType contentSessionType = context.getSessionType();
        if (mMemoryBackedStore.isAnyFragmentAvailable(contentSessionType, storagePath, content, encodeId, uri)) {
            final SmoothStreamingURI storedUrl = mMemoryBackedStore.getBestQualityAvailable(contentSessionType, storagePath, content, encodeId, uri);
            memoryBestQuality = storedUrl.getQualityLevel().getBitrate();
        }

        // Example: the file store holds 1500000 and memory holds nothing, so max(1500000,
        // MIN_VALUE) is 1500000, and the stream's quality level at or below 1500000 for this chunk
        // is chosen; if both stores hold something, the higher bitrate wins.
        if (fileBestQuality >= 0 || memoryBestQuality >= 0) {
            final int bestQuality = Math.max(fileBestQuality, memoryBestQuality);
            
            // The result is built from the caller's uri at the chosen quality, not taken from
            // either store's returned URI.
            return uri.getSmoothStreamingUriForQuality(uri.getStream().getQualityLevelLessThanEqual(uri.getChunkIndex(), bestQuality));
        }

        // Reached only when neither store holds any quality of the fragment; reported as a
        // DISK_ERROR whose URL is the fragment's absolute URL resolved against the current
        // manifest URL.
        throw new ContentException(ContentException.ContentError.DISK_ERROR, "does not contain requested fragment",
                null, URLUtils.nullWhenMalformed(uri.getAbsoluteUrl(getManifestUrl(context))));
    }

    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType contentSessionType) {
        // Every operation not overridden here, such as storeFragment, validateAndStoreFragment,
        // storeStatFile, loadStatFile, begin, end and releaseBuffer, goes to the memory store
        // regardless of the session type passed in.
        return mMemoryBackedStore;
    }

    @Override
    public int getFragmentSize(final ContentSessionContext context,
                               final SmoothStreamingURI uri) {
        final PlayableContent content = context.getContent();
        final String encodeId = context.getAudioVideoUrls().getEncodeId();
        final File storagePath = context.getStoragePath();
        final int fragmentSize;
        // Memory wins when it holds this exact quality; otherwise the file store is asked without
        // first checking that it holds the fragment, so that case is left to the file store's own
        // getFragmentSize.
        if (mMemoryBackedStore.isFragmentAvailable(context.getSessionType(), storagePath, content, encodeId, uri)) {
            fragmentSize = mMemoryBackedStore.getFragmentSize(context.getSessionType(), storagePath, content, encodeId, uri);
        } else {
            fragmentSize = mFileBackedStore.getFragmentSize(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri);
        }
        return fragmentSize;
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext context,
                                          final SmoothStreamingURI uri) {
        final PlayableContent content = context.getContent();
        final String encodeId = context.getAudioVideoUrls().getEncodeId();
        final File storagePath = context.getStoragePath();
        // Short-circuits: the file store is queried only when memory holds no quality of the
        // fragment.
        return mMemoryBackedStore.isAnyFragmentAvailable(context.getSessionType(), storagePath, content, encodeId, uri)
                || mFileBackedStore.isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri);
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionContext context,
                                       final SmoothStreamingURI uri) {
        final PlayableContent content = context.getContent();
        final String encodeId = context.getAudioVideoUrls().getEncodeId();
        final File storagePath = context.getStoragePath();
        // Checks the exact quality in the URI, unlike isAnyFragmentAvailable, with the same
        // memory-first order and short-circuit.
        return mMemoryBackedStore.isFragmentAvailable(context.getSessionType(), storagePath, content, encodeId, uri)
                || mFileBackedStore.isFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri);
    }

    @Override
    public boolean isManifestAvailable(final ContentSessionType contentSessionType, final File storagePath,
                                       final PlayableContent content,
                                       final String encodeId) {

        // The order matches loadManifest, so a true result here corresponds to the store that
        // loadManifest will read from; the manifest store only counts when the flag is on.
        return (shouldUseManifestContentStore
                && mManifestContentStore.isManifestAvailable(contentSessionType, storagePath, content, encodeId))
                || mFileBackedStore.isManifestAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId)
                || mMemoryBackedStore.isManifestAvailable(contentSessionType, storagePath, content, encodeId);
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionContext context,
            final SmoothStreamingURI uri) throws ContentException {
        final PlayableContent content = context.getContent();
        final String encodeId = context.getAudioVideoUrls().getEncodeId();
        final File storagePath = context.getStoragePath();
        final ByteBuffer result;
        // Same memory-first choice as getFragmentSize; when memory lacks this quality the file
        // store is read even if it lacks it too, so any failure comes from the file store.
        if (mMemoryBackedStore.isFragmentAvailable(context.getSessionType(), storagePath, content, encodeId, uri)) {
            result = mMemoryBackedStore.loadFragment(context.getSessionType(), storagePath, content, encodeId, uri);
        } else {
            result = mFileBackedStore.loadFragment(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri);
        }
        return result;
    }

    @Override
    public ByteBuffer loadManifest(final ContentSessionType contentSessionType, final File storagePath,
                                   final PlayableContent content,
                                   final String encodeId) throws ContentException {

        // Tries the manifest store when the flag is on and it has the manifest, then the file
        // store under CONTENT_CACHE, and finally the memory store, which is called even without an
        // availability check so its own result or exception reaches the caller.
        return (shouldUseManifestContentStore && mManifestContentStore.isManifestAvailable(contentSessionType, storagePath, content, encodeId))
                ? mManifestContentStore.loadManifest(contentSessionType, storagePath, content, encodeId)
                : mFileBackedStore.isManifestAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId)
                ? mFileBackedStore.loadManifest(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId)
                : mMemoryBackedStore.loadManifest(contentSessionType, storagePath, content, encodeId);
    }

    @Override
    public void releaseContent(final ContentSessionType contentSessionType, final File storagePath,
            final PlayableContent content) {
        // The manifest store is released before the memory store (reached through super and
        // getDelegate); the file-backed store is not released here.
        if (shouldUseManifestContentStore){
            mManifestContentStore.releaseContent(contentSessionType, storagePath, content);
        }
        super.releaseContent(contentSessionType, storagePath, content);
    }

    @Override
    public void releaseFragment(final ContentSessionContext context,
            final SmoothStreamingURI uri) {
        final PlayableContent content = context.getContent();
        final String encodeId = context.getAudioVideoUrls().getEncodeId();
        final File storagePath = context.getStoragePath();
        // The file store drops its references only when it holds some quality of the fragment,
        // whereas the memory store always receives the full context and uri.
        if (mFileBackedStore.isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri)) {
            mFileBackedStore.releaseFragmentReferences(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, uri);
        }

        mMemoryBackedStore.releaseFragment(context, uri);
    }

    @Override
    public void storeManifest(final ContentSessionType contentSessionType, final File storagePath, final PlayableContent content,
                              final String manifestFilename, final InputStream manifestData, final int size) throws ContentException {
        // With the flag on, manifests bypass the memory store entirely; with it off, super routes
        // them through getDelegate to the memory store.
        if (shouldUseManifestContentStore){
            mManifestContentStore.storeManifest(contentSessionType, storagePath, content, manifestFilename, manifestData, size);
        } else {
            super.storeManifest(contentSessionType, storagePath, content, manifestFilename, manifestData, size);
        }
    }
}
