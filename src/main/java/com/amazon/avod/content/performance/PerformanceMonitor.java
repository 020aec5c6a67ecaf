package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.PlaybackPerformanceReport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Watches the performance of playback (dropped frames...) during a session and restricts the quality
 * to one the device can sustain.
 */
public interface PerformanceMonitor {
    void begin(@Nonnull ContentAccessor contentAccessor, @Nonnull ContentSessionState sessionState,
            @Nonnull StreamIndex streamIndex);

    void end();

    @Nullable
    QualityLevel getSustainableQualityLevel();

    void setPlaybackPerformanceReport(@Nullable PlaybackPerformanceReport currentReport);
}
