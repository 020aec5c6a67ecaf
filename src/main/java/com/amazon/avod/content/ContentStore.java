package com.amazon.avod.content;

import com.amazon.avod.fileio.DiskUtils;
import com.google.common.base.Optional;

import java.io.File;

/**
 * Where the downloaded content of titles is kept, by session type: what can be released or
 * deleted of it.
 */
public interface ContentStore {
    void deleteAllContent(ContentSessionType contentSessionType, File storagePath);

    void releaseContent(ContentSessionType contentSessionType, File storagePath, PlayableContent content);

    void releaseContent(ContentSessionType contentSessionType, File storagePath, PlayableContent content,
            Optional<DiskUtils.DeletionProgressListener> listener);
}
