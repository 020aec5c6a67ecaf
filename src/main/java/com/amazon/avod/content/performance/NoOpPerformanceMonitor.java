package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.PlaybackPerformanceReport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link PerformanceMonitor} for sessions whose playback performance is not watched: it never
 * restricts the quality.
 */
public class NoOpPerformanceMonitor implements PerformanceMonitor {
    @Override
    public void begin(@Nonnull final ContentAccessor contentAccessor, @Nonnull final ContentSessionState sessionState,
            @Nonnull final StreamIndex streamIndex) {
        // Nothing is watched.
    }

    @Override
    public void end() {
        // Nothing to stop.
    }

    /**
     * @return null: no sustainable quality is known.
     */
    @Nullable
    @Override
    public QualityLevel getSustainableQualityLevel() {
        return null;
    }

    @Override
    public void setPlaybackPerformanceReport(@Nullable final PlaybackPerformanceReport currentReport) {
        // Reports are not looked at.
    }
}
