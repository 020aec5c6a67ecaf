/*
 * Declares a store that is both a SmoothStreamingContentStore and a MediaComponent. Each of its
 * fragment and stat file calls names the content by session type, storage root, PlayableContent
 * and encode id. Fragments are picked by SmoothStreamingURI and stat files by StreamIndex. Reads
 * return a ByteBuffer, while writes take an InputStream plus an int size.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.MediaComponent;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * A {@link SmoothStreamingContentStore} that backs a whole medium (memory or disk). Besides the
 * calls through a session context it takes the content's place in full: session type, storage
 * root, content and encode id.
 */
public interface MediaComponentContentStore extends SmoothStreamingContentStore, MediaComponent {
    void deleteFragmentAtAllQualities(ContentSessionType sessionType, File storageRootPath,
            PlayableContent content, String encodeId, SmoothStreamingURI smoothUri);

    /**
     * Throws the checked ContentException, as do the loads and stores below.
     */
    SmoothStreamingURI getBestQualityAvailable(ContentSessionType sessionType, File storageRootPath,
            PlayableContent content, String encodeId, SmoothStreamingURI smoothBaseUri) throws ContentException;

    int getFragmentSize(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, SmoothStreamingURI smoothUri);

    /**
     * Takes no arguments, unlike every other method declared here.
     */
    void initialize();

    boolean isAnyFragmentAvailable(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, SmoothStreamingURI smoothUri);

    boolean isFragmentAvailable(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, SmoothStreamingURI smoothUri);

    /**
     * Stat files are addressed by StreamIndex rather than by fragment URI, in this check, in the
     * load and in the store.
     */
    boolean isStatFileAvailable(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, StreamIndex streamIndex);

    ByteBuffer loadFragment(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, SmoothStreamingURI smoothUri) throws ContentException;

    ByteBuffer loadStatFile(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, StreamIndex streamIndex) throws ContentException;

    void releaseFragmentReferences(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, SmoothStreamingURI smoothUri);

    /**
     * The size is an int, so a single fragment passed here can be at most Integer.MAX_VALUE bytes;
     * the corrected base URL may be null.
     */
    void storeFragment(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, SmoothStreamingURI smoothUri, InputStream inputStream, int size,
            @Nullable String correctedFragmentBaseUrl) throws ContentException;

    void storeStatFile(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, StreamIndex streamIndex, InputStream inputStream, int size) throws ContentException;

    /**
     * Takes the same arguments as storeFragment plus a FragmentValidator.
     */
    void validateAndStoreFragment(ContentSessionType sessionType, File storageRootPath, PlayableContent content,
            String encodeId, SmoothStreamingURI smoothUri, InputStream inputStream, int size,
            FragmentValidator fragmentValidator,
            @Nullable String correctedFragmentBaseUrl) throws ContentException;
}
