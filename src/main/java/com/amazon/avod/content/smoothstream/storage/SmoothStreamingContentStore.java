/*
 * Adds fragment and stat-file operations to the manifest store. Per-fragment and per-stream calls
 * locate data through a ContentSessionContext together with a fragment URI or StreamIndex.
 * Content-wide deletions take the session type, storage path and content directly instead.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The store of a streaming session's content: its manifest, the fragments of its streams at
 * each quality and their stat files, addressed through the session's context. A session uses it
 * between begin() and end().
 */
public interface SmoothStreamingContentStore extends ManifestContentStore {
    /**
     * The session context may be null, while the event bus is supplied at this point for the rest
     * of the session.
     */
    void begin(PlayableContent content, ContentSessionType contentSessionType, ContentManagementEventBus eventBus,
            @Nullable ContentSessionContext contentSessionContext) throws ContentException;

    void deleteErroredContent(ContentSessionType contentSessionType, File storagePath, PlayableContent content);

    void deleteErroredFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri);

    /**
     * Unlike the context-based calls, this one names the quality explicitly by encode id and
     * bitrate.
     */
    void deleteFragmentAtQuality(ContentSessionType contentSessionType, File storagePath, PlayableContent content,
            String encodeId, Integer bitrate, SmoothStreamingURI fragmentUri);

    void end(@Nonnull ContentSessionType contentSessionType,
            @Nonnull PlayableContent content) throws ContentException;

    /**
     * Returns a fragment URI rather than fragment data, and may throw ContentException.
     */
    SmoothStreamingURI getBestQualityAvailable(ContentSessionContext contentSessionContext,
            SmoothStreamingURI fragmentUri) throws ContentException;

    int getFragmentSize(ContentSessionContext contentSessionContext, SmoothStreamingURI fragmentUri);

    boolean isAnyFragmentAvailable(ContentSessionContext context, SmoothStreamingURI fragmentUri);

    boolean isFragmentAvailable(ContentSessionContext context, SmoothStreamingURI fragmentUri);

    boolean isStatFileAvailable(ContentSessionContext context, StreamIndex streamIndex);

    /**
     * Both loaders return ByteBuffers; a loaded fragment has releaseFragment and a buffer has
     * releaseBuffer as counterparts.
     */
    ByteBuffer loadFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri) throws ContentException;

    ByteBuffer loadStatFile(ContentSessionContext context, StreamIndex streamIndex) throws ContentException;

    /**
     * Takes only the session type, not a context, to locate where the buffer is released.
     */
    void releaseBuffer(ContentSessionType contentSessionType, ByteBuffer buffer);

    void releaseFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri);

    /**
     * The corrected base URL is nullable, and size gives the byte count of the content stream.
     */
    void storeFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri, InputStream content,
            int size, @Nullable String correctedFragmentBaseUrl) throws ContentException;

    void storeStatFile(ContentSessionContext context, StreamIndex streamIndex, InputStream content,
            int size) throws ContentException;

    /**
     * Takes the same inputs as storeFragment plus a FragmentValidator that the store applies to
     * the data.
     */
    void validateAndStoreFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri,
            InputStream content, int size, FragmentValidator fragmentValidator,
            @Nullable String correctedFragmentBaseUrl) throws ContentException;
}
