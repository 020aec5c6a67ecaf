package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Does not select quality levels by itself. It can be used, as part of a sequence of components,
 * to set an upper bound on the quality level depending on the sustainable quality level of the
 * session state, acquired from {@link ContentSessionContext}.
 */
public class PlaybackPerformanceBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private ContentSessionContext mContext;

    /**
     * Returns the level with the lower bitrate and treats null as no bound. The result is null
     * only if both are null. On equal bitrates, level2 wins.
     */
    @Nullable
    private QualityLevel getMinQualityLevel(@Nullable final QualityLevel level1, @Nullable final QualityLevel level2) {
        QualityLevel finalEvaluatedLevel = level2;

        if (level1 != null) {
            if (level2 == null) {
                finalEvaluatedLevel = level1;
            } else if (level1.getBitrate() < level2.getBitrate()) {
                finalEvaluatedLevel = level1;
            }
        }

        return finalEvaluatedLevel;
    }

    @Override
    public void initialize(final ContentSessionContext sessionContext) {
        Preconditions.checkNotNull(sessionContext);
        mContext = sessionContext;
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      final QualityLevel selectedQualityLevel) {
        // initialize must have run first. Only video streams are accepted; others throw
        // IllegalArgumentException.
        Preconditions.checkNotNull(mContext);
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(state.getStream());
        Preconditions.checkArgument(state.getStream().isVideo());

        // A context without a state imposes no cap.
        final QualityLevel qualityLevelFromTracker =
                (null != mContext.getState()) ? mContext.getState().getSustainableQualityLevel() : null;

        // The sustainable level only lowers the selection; it never raises it.
        return getMinQualityLevel(selectedQualityLevel, qualityLevelFromTracker);
    }
}
