/*
 * Picks a default quality level by stream type and leaves the actual choice to subclasses: audio
 * lookups also get the stream index, video lookups get only the session context.
 */
package com.amazon.avod.content.smoothstream.quality.defaults;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

/**
 * Provides access to a {@link QualityLevel} to use for a given stream.
 *
 */
public abstract class DefaultQualityConfigurationBase implements DefaultQualityConfiguration {
    /**
     * {@inheritDoc}
     */
    @Override
    public QualityLevel getDefaultQualityLevel(final ContentSessionContext contentSessionContext, final StreamIndex streamIndex) {
        if (streamIndex.isAudio()) {
            return getAudioQuality(contentSessionContext, streamIndex);
        } else if (streamIndex.isVideo()) {
            return getVideoQuality(contentSessionContext);
        } else {
            // Streams that are neither audio nor video get no default, so callers must handle
            // null.
            return null;
        }
    }
}
