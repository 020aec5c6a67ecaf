package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.TimeShift;
import com.amazon.atvplaybackresource.TimeShiftChild;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transforms the timeShift received in PlaybackResourcesResponse from the PlaybackResourcesService to
 * a TimeShiftPolicy object.
 */
public class TimeShiftPolicyTransformer {
    /**
     * Seeded from the config at construction. A present timeShift overwrites all but player
     * control.
     */
    private boolean mIsPlayerControlEnabled;
    private boolean mIsPlayPauseControlEnabled;
    private boolean mIsSeekBackwardEnabled;
    private boolean mIsSeekForwardEnabled;

    public TimeShiftPolicyTransformer() {
        this(TimeShiftPolicyConfig.getInstance());
    }

    @VisibleForTesting
    TimeShiftPolicyTransformer(@Nonnull final TimeShiftPolicyConfig timeShiftConfig) {
        mIsPlayerControlEnabled = timeShiftConfig.isPlayerControlEnabled();
        mIsPlayPauseControlEnabled = timeShiftConfig.isPlayPauseEnabled();
        mIsSeekBackwardEnabled = timeShiftConfig.isSeekBackwardEnabled();
        mIsSeekForwardEnabled = timeShiftConfig.isSeekForwardEnabled();
    }

    private boolean isPlayerControlEnabled() {
        return mIsPlayerControlEnabled;
    }

    /**
     * A control defaults to enabled.
     */
    private static class ControlPolicy {
        private final boolean mEnabled;

        ControlPolicy() {
            mEnabled = true;
        }

        ControlPolicy(final boolean enabled) {
            mEnabled = enabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }

    @Nonnull
    private ControlPolicy transformPolicy(@Nullable final TimeShiftChild wireTypeControlPolicy) {
        // A missing child or a missing enabled flag counts as enabled. Only an explicit false
        // disables the control.
        return (wireTypeControlPolicy != null)
                ? new ControlPolicy(wireTypeControlPolicy.enabled.or(Boolean.valueOf(true)).booleanValue())
                : new ControlPolicy();
    }

    /**
     * Player control gates every control. With player control off in the config, a payload
     * enabling pause still yields false.
     */
    boolean isPlayPauseControlEnabled() {
        return isPlayerControlEnabled() && mIsPlayPauseControlEnabled;
    }

    boolean isSeekBackwardEnabled() {
        return isPlayerControlEnabled() && mIsSeekBackwardEnabled;
    }

    boolean isSeekForwardEnabled() {
        return isPlayerControlEnabled() && mIsSeekForwardEnabled;
    }

    /**
     * Builds the TimeShiftPolicy from the PlaybackResourcesServiceResponse object.
     *
     * If the timeShift payload is present, its control policies replace the configured control values;
     * a control that is missing or does not specify enabled counts as enabled.
     * Every control additionally requires player control to be enabled in the config.
     *
     * @param timeShift is the potential content of the timeShift response from the server, unless it is absent.
     * @return TimeShiftPolicy object.
     */
    @Nonnull
    public TimeShiftPolicy transform(@Nonnull final Optional<TimeShift> timeShift) {
        // An absent timeShift does not reset the flags; whatever the last present payload set is
        // reused.
        if (timeShift.isPresent()) {
            mIsPlayPauseControlEnabled = transformPolicy(timeShift.get().pause.orNull()).isEnabled();
            mIsSeekForwardEnabled = transformPolicy(timeShift.get().forward.orNull()).isEnabled();
            mIsSeekBackwardEnabled = transformPolicy(timeShift.get().backward.orNull()).isEnabled();
        }

        // The constructor takes playPause, seekBackward, seekForward, which is not the assignment
        // order above.
        return new TimeShiftPolicy(isPlayerControlEnabled(), isPlayPauseControlEnabled(),
                isSeekBackwardEnabled(), isSeekForwardEnabled());
    }
}
