package com.amazon.avod.content.smoothstream.quality.defaults;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

import javax.annotation.Nonnull;

/**
 * Provides the quality a session starts each of its streams at, before any bandwidth is known.
 */
public interface DefaultQualityConfiguration {
    /**
     * @return the starting quality of the stream: of the audio or video kind it is, null for any
     *         other kind.
     */
    QualityLevel getDefaultQualityLevel(ContentSessionContext contentSessionContext, StreamIndex streamIndex);

    VideoQualityLevel getVideoQuality(@Nonnull ContentSessionContext sessionContext);

    AudioQualityLevel getAudioQuality(@Nonnull ContentSessionContext sessionContext, @Nonnull StreamIndex audioStreamIndex);
}
