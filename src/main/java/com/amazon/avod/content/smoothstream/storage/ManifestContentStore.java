/*
 * Adds manifest operations to a ContentStore. Each operation locates a manifest by session type,
 * storage directory, content and manifest file name.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A {@link ContentStore} that keeps the manifests of content, each under its file name or encode id.
 */
public interface ManifestContentStore extends ContentStore {
    /**
     * Answers with a boolean, without loading the manifest or throwing.
     */
    boolean isManifestAvailable(ContentSessionType contentSessionType, File storagePath, PlayableContent content,
            String manifestFilename);

    /**
     * Returns the manifest bytes in a ByteBuffer and reports failures as ContentException.
     */
    ByteBuffer loadManifest(ContentSessionType contentSessionType, File storagePath, PlayableContent content,
            String manifestFilename) throws ContentException;

    void storeManifest(ContentSessionType contentSessionType, File storagePath, PlayableContent content,
            String manifestFilename, InputStream manifestData, int size) throws ContentException;
}
