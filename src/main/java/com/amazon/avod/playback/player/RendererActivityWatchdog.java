package com.amazon.avod.playback.player;

import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Utility class to observe and track the activity of video renderer, raise alarm
 * if no timestamp progress is observed beyond {@link #mRendererInactivityThresholdInNanos}.
 *
 */
public class RendererActivityWatchdog {
    /**
     * Both start at 0, so until reset runs or a changed timestamp arrives, inactivity is measured
     * from the epoch of the wall clock.
     */
    private long mLastRenderedTimestampInNanos = 0L;
    private long mLastSystemClockTimestampInNanos = 0L;
    private final long mRendererInactivityThresholdInNanos;
    private final RendererSchemeType mSelectedRendererSchemeType;
    private final boolean mIsRendererActivityWatchdogEnabled;

    public RendererActivityWatchdog(@Nonnull final PlaybackConfig playbackConfig, @Nonnull final RendererScheme rendererScheme) {
        this(rendererScheme.getSchemeType(), playbackConfig.isRendererActivityWatchdogEnabled(),
                playbackConfig.getRendererInactivityThreshold().getTotalNanoSeconds());
    }

    @VisibleForTesting
    RendererActivityWatchdog(@Nonnull final RendererSchemeType selectedRendererSchemeType,
                             final boolean isRendererActivityWatchdogEnabled,
                             final long rendererInactivityThresholdInNanos) {
        mSelectedRendererSchemeType = Preconditions.checkNotNull(selectedRendererSchemeType, "selectedRendererSchemeType");
        mIsRendererActivityWatchdogEnabled = isRendererActivityWatchdogEnabled;
        mRendererInactivityThresholdInNanos = rendererInactivityThresholdInNanos;
    }

    /**
     * Reset the last rendered timestamp and the system clock timestamp it was observed at.
     */
    public void reset(final long rendererTimestampInNanos) {
        mLastRenderedTimestampInNanos = rendererTimestampInNanos;
        // The wall clock is read in milliseconds, so elapsed time has 1 ms resolution even though
        // it is held in nanoseconds.
        mLastSystemClockTimestampInNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }

    /**
     * Compares the renderer timestamps passed in and determines if playback is to be restarted. Throws {@link PlaybackException} with
     * {@link PlaybackException.PlaybackError#RENDERER_DECODER_STALLED} if needed, else returns.
     *
     * @param rendererTimestampInNanos The timestamp in Nanoseconds this player submited to renderer last.
     * @throws PlaybackException if renderer timestamp does not change for longer than the inactivity threshold.
     */
    public void validateRendererTimestamp(final long rendererTimestampInNanos) throws PlaybackException {
        // When disabled, nothing is tracked and this never throws.
        if (!mIsRendererActivityWatchdogEnabled) {
            return;
        }
        // Any change, forward or backward, counts as activity and restarts the inactivity window.
        if (Math.abs(rendererTimestampInNanos - mLastRenderedTimestampInNanos) > 0L) {
            reset(rendererTimestampInNanos);
        } else {
            // Math.abs makes a backward wall-clock jump count as elapsed time too. Example: reset
            // at 10,000 ms with a 5,000,000,000 ns threshold; an unchanged timestamp at 15,000 ms
            // gives exactly 5,000,000,000 ns and passes, while at 15,001 ms it throws.
            final long systemTimeSinceLastRendererTimestampUpdateInNanos =
                    Math.abs(mLastSystemClockTimestampInNanos - TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
            if (systemTimeSinceLastRendererTimestampUpdateInNanos > mRendererInactivityThresholdInNanos) {
                final String rendererActivityWatchdogCrashReport = String.format( "RendererActivityWatchdog triggering player restart: "
                                + "System time elapsed since last renderer activity %d ms, "
                                + "Inactivity threshold %s ms, "
                                + "lastRenderedTimeInMs: %s",
                        TimeUnit.NANOSECONDS.toMillis(systemTimeSinceLastRendererTimestampUpdateInNanos),
                        TimeUnit.NANOSECONDS.toMillis(mRendererInactivityThresholdInNanos),
                        TimeUnit.NANOSECONDS.toMillis(rendererTimestampInNanos));

                DLog.errorf(rendererActivityWatchdogCrashReport);
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_DECODER_STALLED,
                        rendererActivityWatchdogCrashReport);
            }
        }
    }
}
