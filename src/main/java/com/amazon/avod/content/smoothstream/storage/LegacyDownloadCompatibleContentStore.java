/*
 * Adapts a store whose methods take session type, storage path, content and encode id to the
 * interface that passes a whole session context. Fragment and stat-file calls unpack the context's
 * session type, storage path and content and add a null encode id. Manifest calls take those
 * values directly, ignore the caller's encode id and replace the content with a copy lacking its
 * audio track id. Releasing a fragment becomes a delete at all qualities in the wrapped store.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps a {@link MediaComponentContentStore} so that it can be used as a {@code SmoothStreamingContentStore}.
 * Calls are forwarded without an encode id, and manifest calls drop the audio track id from the content.
 */
public class LegacyDownloadCompatibleContentStore extends AbstractDecoratingContentStore {
    /**
     * Passed in place of every encode id, so the wrapped store always sees null whatever encode id
     * the caller gives.
     */
    private static final String ENCODE_ID_OVERRIDE = null;
    /**
     * Not null-checked in the constructor, so a null store only fails on the first forwarded call.
     */
    private final MediaComponentContentStore mMediaStore;

    public LegacyDownloadCompatibleContentStore(final MediaComponentContentStore mediaStore) {
        mMediaStore = mediaStore;
    }

    @Nonnull
    private PlayableContent removeAudioTrackId(@Nonnull final PlayableContent content) {
        Preconditions.checkNotNull(content, "content");
        return new PlayableContent(content.getTitleId(), content.isTrailer(), Optional.<String>absent());
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext contentSessionContext,
                                                      final SmoothStreamingURI fragmentUri)
            throws ContentException {
        // The context's content is passed unchanged here, audio track id included; only manifest
        // calls strip it.
        return mMediaStore.getBestQualityAvailable(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri);
    }

    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType) {
        // The same wrapped store is returned for every session type; the argument is not examined.
        return mMediaStore;
    }

    @Override
    public int getFragmentSize(final ContentSessionContext contentSessionContext, final SmoothStreamingURI fragmentUri) {
        return mMediaStore.getFragmentSize(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri);
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext contentSessionContext, final SmoothStreamingURI fragmentUri) {
        return mMediaStore.isAnyFragmentAvailable(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri);
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionContext contentSessionContext, final SmoothStreamingURI fragmentUri) {
        return mMediaStore.isFragmentAvailable(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri);
    }

    @Override
    public boolean isManifestAvailable(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
                                       final String encodeId) {
        // Because the caller's encode id is discarded, availability reflects the manifest stored
        // without one, which matches storeManifest below.
        return mMediaStore.isManifestAvailable(sessionType, storagePath, removeAudioTrackId(content), ENCODE_ID_OVERRIDE);
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionContext contentSessionContext, final StreamIndex streamIndex) {
        return mMediaStore.isStatFileAvailable(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, streamIndex);
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI fragmentUri)
            throws ContentException {
        return mMediaStore.loadFragment(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri);
    }

    @Override
    public ByteBuffer loadManifest(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
                                   final String encodeId) throws ContentException {
        // Loads with the same stripped content and null encode id that storeManifest uses, so a
        // manifest stored through this wrapper is found again through it.
        return mMediaStore.loadManifest(sessionType, storagePath, removeAudioTrackId(content), ENCODE_ID_OVERRIDE);
    }

    @Override
    public ByteBuffer loadStatFile(final ContentSessionContext contentSessionContext, final StreamIndex streamIndex)
            throws ContentException {
        return mMediaStore.loadStatFile(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, streamIndex);
    }

    @Override
    public void releaseFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI fragmentUri) {
        // Release is forwarded to the wrapped store's all-qualities delete rather than to a
        // single-fragment call.
        mMediaStore.deleteFragmentAtAllQualities(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri);
    }

    @Override
    public void storeFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI fragmentUri,
                              final InputStream data, final int size, @Nullable final String tempSuffix)
            throws ContentException {
        // The optional temp suffix is forwarded as given, null included.
        mMediaStore.storeFragment(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri, data, size, tempSuffix);
    }

    @Override
    public void storeManifest(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
                              final String encodeId, final InputStream data, final int size) throws ContentException {
        // The stream and size pass through untouched; only the content and encode id are
        // rewritten, matching loadManifest and isManifestAvailable.
        mMediaStore.storeManifest(sessionType, storagePath, removeAudioTrackId(content), ENCODE_ID_OVERRIDE, data, size);
    }

    @Override
    public void storeStatFile(final ContentSessionContext contentSessionContext, final StreamIndex streamIndex, final InputStream data,
                              final int size) throws ContentException {
        mMediaStore.storeStatFile(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, streamIndex, data, size);
    }

    @Override
    public void validateAndStoreFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI fragmentUri,
                                         final InputStream data, final int size, final FragmentValidator validator,
                                         @Nullable final String tempSuffix)
            throws ContentException {
        // The validator is handed to the wrapped store, so checking happens there, in whatever
        // order that store applies relative to storing.
        mMediaStore.validateAndStoreFragment(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), ENCODE_ID_OVERRIDE, fragmentUri, data, size, validator, tempSuffix);
    }
}
