package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnull;

/**
 * One step of the componentized bitrate selection: given the state of the stream and the quality
 * the components before it picked, it returns the quality to go on with, the same or another.
 */
public interface StreamingBitrateSelectionComponent {
    /**
     * Called once, before the first selection of the session.
     */
    void initialize(ContentSessionContext sessionContext);

    QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull QualityLevel selectedQualityLevel);
}
