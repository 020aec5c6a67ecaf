package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Class that handles translating the JSON response into a {@link TimeShiftPolicy}, with defaults
 * taken from {@link TimeShiftPolicyConfig}.
 */
@Deprecated
public class TimeShiftPolicyParser {
    private static final String PAUSE_KEY = "pause";
    private static final String FORWARD_KEY = "forward";
    private static final String BACKWARD_KEY = "backward";
    private static final String ENABLED_KEY = "enabled";
    /**
     * Seeded from TimeShiftPolicyConfig. parse overwrites the three per-control flags but never
     * the player control flag.
     */
    private boolean mIsPlayerControlEnabled;
    private boolean mIsPlayPauseControlEnabled;
    private boolean mIsSeekBackwardEnabled;
    private boolean mIsSeekForwardEnabled;

    /**
     * Constructor for user to create an instance without having to give any arguments.
     */
    public TimeShiftPolicyParser() {
        this(TimeShiftPolicyConfig.getInstance());
    }

    /**
     * Constructor used for dependency injection.
     *
     * @param timeShiftPolicyConfig {@link TimeShiftPolicyConfig} that contains the time shift policy configuration.
     */
    @VisibleForTesting
    TimeShiftPolicyParser(@Nonnull final TimeShiftPolicyConfig timeShiftPolicyConfig) {
        this.mIsPlayerControlEnabled = timeShiftPolicyConfig.isPlayerControlEnabled();
        this.mIsPlayPauseControlEnabled = timeShiftPolicyConfig.isPlayPauseEnabled();
        this.mIsSeekBackwardEnabled = timeShiftPolicyConfig.isSeekBackwardEnabled();
        this.mIsSeekForwardEnabled = timeShiftPolicyConfig.isSeekForwardEnabled();
    }

    private boolean isPlayerControlEnabled() {
        return mIsPlayerControlEnabled;
    }

    /**
     * Each control takes effect only when the player control flag is also on. With it off, all
     * three report false whatever the response says.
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
     * Parse {@link JSONObject} into {@link ControlPolicy} object.
     *
     * @param policy {@link JSONObject} that contains the policy.
     * @return {@link ControlPolicy} object.
     */
    @Nonnull
    private ControlPolicy parsePolicy(@Nullable final JSONObject policy) {
        // A missing control object, or one without an enabled key, counts as enabled.
        return (policy != null) ? new ControlPolicy(policy.optBoolean(ENABLED_KEY, true)) : new ControlPolicy();
    }

    /**
     * Parses {@link JSONObject} into {@link TimeShiftPolicy}
     *
     * @param json {@link JSONObject} that contains the json representation of the TimeShiftPolicy.
     * @return parsed {@link TimeShiftPolicy} object
     */
    @Nonnull
    public TimeShiftPolicy parse(@Nullable final JSONObject json) {
        // Example: with player control on, {pause: {enabled: false}} gives play/pause false and
        // both seeks true, because the absent forward and backward objects default to enabled.
        if (json != null) {
            mIsPlayPauseControlEnabled = parsePolicy(json.optJSONObject(PAUSE_KEY)).isEnabled();
            mIsSeekForwardEnabled = parsePolicy(json.optJSONObject(FORWARD_KEY)).isEnabled();
            mIsSeekBackwardEnabled = parsePolicy(json.optJSONObject(BACKWARD_KEY)).isEnabled();
        }
        // The first value is the raw player control flag; the other three are already combined
        // with it.
        return new TimeShiftPolicy(isPlayerControlEnabled(),
                isPlayPauseControlEnabled(),
                isSeekBackwardEnabled(),
                isSeekForwardEnabled());
    }

    // Represents a control policy that is either enabled or disabled (enabled by default)
    private static class ControlPolicy {
        private final boolean mEnabled;

        ControlPolicy() {
            this.mEnabled = true;
        }

        ControlPolicy(final boolean enabled) {
            this.mEnabled = enabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }
}
