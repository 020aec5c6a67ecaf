package com.amazon.avod.drm.autorecovery;

import com.amazon.avod.drm.autorecovery.DrmAutoRecoveryPolicy.AutoResetConfig;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Keeps track of errors and the number of occurrences and determines whether a recovery threshold
 * has been breached or not.
 */
@ThreadSafe
class DrmAutoRecoveryExceptionTracker {

    /**
     * Guards every access to mExceptionWindow, so a threshold check never interleaves with
     * recordEvent.
     */
    private final Object mWindowStateMutex = new Object();

    /**
     * Config for the {@link DrmAutoRecoveryExceptionTracker}.
     */
    private final AutoResetConfig mAutoResetConfig;

    /**
     * Sliding window to track the errors and exceptions as they occur.
     */
    private final SlidingWindowEventTracker mExceptionWindow;

    /**
     * Creates a tracker with the default {@link AutoResetConfig}.
     */
    public DrmAutoRecoveryExceptionTracker() {
        // Default config from the {@link AutoResetConfig}.
        this(AutoResetConfig.getInstance());
    }

    /**
     * The same config instance feeds both the tracked error codes and the sliding window.
     */
    private DrmAutoRecoveryExceptionTracker(final AutoResetConfig autoResetConfig) {
        // Default instance of {@link SlidingWindowEventTracker}
        this(autoResetConfig, new SlidingWindowEventTracker(autoResetConfig));
    }

    @VisibleForTesting
    DrmAutoRecoveryExceptionTracker(final AutoResetConfig autoResetConfig, final SlidingWindowEventTracker slidingWindowEventTracker) {
        mAutoResetConfig = Preconditions.checkNotNull(autoResetConfig, "autoResetConfig");
        mExceptionWindow = Preconditions.checkNotNull(slidingWindowEventTracker, "slidingWindowEventTracker");
    }

    /**
     * Determine if the drm auto recovery threshold has been breached
     *
     * @return true if the threshold has been breached false otherwise
     */
    public boolean isThresholdBreached() {
        synchronized (mWindowStateMutex) {
            // The threshold is inclusive: with a threshold of 3, the third tracked exception
            // inside the window counts as a breach.
            return mExceptionWindow.isEventCountGreaterThanOrEqualToThreshold();
        }
    }

    /**
     * Checks if exception needs to be tracked for AutoReset.
     *
     * @param exception the exception whose error code is checked against the config.
     * @return True if the exception needs to be tracked else false.
     */
    protected boolean isTracked(@Nonnull final MediaException exception) {
        Preconditions.checkNotNull(exception, "exception");
        // Exceptions are matched only by integer error code. The type and message of the exception
        // are ignored.
        return mAutoResetConfig.getDrmAutoRecoveryErrorConfig().contains(exception.getIntegerErrorCode());
    }

    /**
     * Records an event in the window tracker if the exception is tracked.
     *
     * @param exception the exception to report.
     */
    public void reportException(@Nonnull final MediaException exception) {
        Preconditions.checkNotNull(exception, "exception");
        // Filtering happens outside the lock, so untracked exceptions never touch the window. The
        // timestamp is taken inside the lock, so events are recorded in the order they are
        // stamped.
        if (isTracked(exception)) {
            synchronized (mWindowStateMutex) {
                DLog.logf("Tracked event for exception %s for DRM Auto Recovery", exception);
                mExceptionWindow.recordEvent(TimeSpan.now());
            }
        }
    }
}
