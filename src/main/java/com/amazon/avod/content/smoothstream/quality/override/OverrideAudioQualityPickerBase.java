package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Base of the pickers that override the audio bitrate with a fixed pattern (for testing). They
 * pick among the quality levels of the session's selected audio stream, lowest bitrate first.
 */
public abstract class OverrideAudioQualityPickerBase implements StreamingBitrateSelectionComponent {
    /**
     * The quality levels of the selected audio stream, lowest bitrate first. Set by initialize.
     */
    protected QualityLevel[] mSortedAudioQualityLevels;

    @Override
    public void initialize(@Nonnull final ContentSessionContext sessionContext) {
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        mSortedAudioQualityLevels = sessionContext.getStreamSelections().getAudioStream().getSortedQualityLevels(0);
    }
}
