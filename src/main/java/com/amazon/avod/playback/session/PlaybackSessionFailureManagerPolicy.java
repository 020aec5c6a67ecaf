package com.amazon.avod.playback.session;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.SlidingWindowConfig;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Policy class determining whether the PlaybackSessionFailureManager should act for a particular exception. If the exception
 * is one of a list of unrecoverable exceptions, and these occur at least a certain number of times within a certain period,
 * the PlaybackSessionFailureManager should act. This policy is held in a configuration.
 */
@ThreadSafe
public class PlaybackSessionFailureManagerPolicy {

    private final PlaybackSessionFailureManagerConfig mConfig;
    private final PlaybackConfig mPlaybackConfig;
    private final SlidingWindowEventTracker mExceptionTracker;
    /**
     * Guards mExceptionTracker, so recording an event, logging its count and checking the
     * threshold never interleave across threads.
     */
    private final Object mExceptionWindowMutex = new Object();

    @Nonnull
    public static PlaybackSessionFailureManagerPolicy getInstance() {
        // Built on first call through the holder class; class initialization guarantees a single
        // instance even when called from several threads.
        return SingletonHolder.INSTANCE;
    }

    @Nonnull
    public String getPolicyNote() {
        // Values are read from the configuration on each call, so the note reflects the current
        // settings rather than those at construction.
        return String.format("windowLength: %s windowThreshold: %s errorSet: %s",
                mConfig.getSlidingWindowLength(), mConfig.getSlidingWindowThreshold(), mConfig.getHandledUnrecoverableErrorSet());
    }

    private PlaybackSessionFailureManagerPolicy(@Nonnull final PlaybackSessionFailureManagerConfig playbackSessionFailureManagerConfig) {
        // The config doubles as the tracker's SlidingWindowConfig, so window length and threshold
        // always come from the same configuration.
        this(playbackSessionFailureManagerConfig, new SlidingWindowEventTracker(playbackSessionFailureManagerConfig), PlaybackConfig.getInstance());
    }

    @VisibleForTesting
    PlaybackSessionFailureManagerPolicy(@Nonnull final PlaybackSessionFailureManagerConfig playbackSessionFailureManagerConfig,
                                        @Nonnull final SlidingWindowEventTracker slidingWindowEventTracker,
                                        @Nonnull final PlaybackConfig playbackConfig) {
        mConfig = Preconditions.checkNotNull(playbackSessionFailureManagerConfig, "playbackSessionFailureManagerConfig");
        mExceptionTracker = Preconditions.checkNotNull(slidingWindowEventTracker, "slidingWindowEventTracker");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

    /**
     * Report and record an exception occurrence for a handled exception type.
     */
    public void reportException() {
        // The timestamp is taken and recorded under the lock, so the logged count already includes
        // this event.
        synchronized (mExceptionWindowMutex) {
            TimeSpan eventTimestamp = TimeSpan.now();
            mExceptionTracker.recordEvent(eventTimestamp);
            DLog.warnf("PlaybackSessionFailureManagerPolicy recorded exception eventTimestamp: %s currentExceptionCount: %s"
                    + " exceptionWindowLength: %s exceptionWindowThreshold: %s",
                    eventTimestamp, mExceptionTracker.getEventCount(), mConfig.getSlidingWindowLength(),
                    mConfig.getSlidingWindowThreshold());
        }
    }

    /**
     * Determine whether the PlaybackSessionFailureManager should now execute a recovery action. If reportException has
     * been called {@link SlidingWindowConfig#getSlidingWindowThreshold()} times within {@link SlidingWindowConfig#getSlidingWindowLength()},
     * this will return true.
     *
     * @return true if a recovery action should now be executed, otherwise false
     */
    public boolean shouldExecuteRecoveryAction() {
        synchronized (mExceptionWindowMutex) {
            // Shares the lock with reportException, so a check never sees a half-recorded event.
            // With the defaults, three reports within fifteen minutes make this true.
            return mExceptionTracker.isEventCountGreaterThanOrEqualToThreshold();
        }
    }

    /**
     * Returns true if {@code mediaException} should be managed.
     * <p>
     * This method will return true if:
     * -  the PlaybackSessionFailureManager is enabled in the configuration
     * -  {@link #mPlaybackConfig} indicates this is not an Amazon device
     * -  {@code mediaException}'s error code is in the configuration's handled unrecoverable error set
     */
    public boolean shouldHandle(@Nonnull final MediaException mediaException) {
        Preconditions.checkNotNull(mediaException, "mediaException");

        // Short-circuits: when disabled or on an Amazon device the error code is never read.
        // Otherwise the code must be an enum, or the cast throws ClassCastException, and its
        // constant name is matched exactly against the configured set.
        boolean isHandled = mConfig.getPlaybackSessionFailureManagerEnabled()
                && !mPlaybackConfig.isAmazonDevice()
                && mConfig.getHandledUnrecoverableErrorSet().contains(((Enum<?>) mediaException.getErrorCode()).name());
        return isHandled;
    }

    @VisibleForTesting
    static class PlaybackSessionFailureManagerConfig extends MediaConfigBase implements SlidingWindowConfig {

        /**
         * Created eagerly when this class is first loaded, before the policy singleton uses it.
         */
        private static final PlaybackSessionFailureManagerConfig INSTANCE =
                new PlaybackSessionFailureManagerConfig();

        private final ConfigurationValue<Boolean> mPlaybackSessionFailureManagerEnabled;

        // Names of the unrecoverable errors the PlaybackSessionFailureManager handles
        private final ConfigurationValue<Set<String>> mHandledUnrecoverableErrorSet;
        private final TimeConfigurationValue mPlaybackSessionFailureManagerWindowLength;
        private final ConfigurationValue<Integer> mPlaybackSessionFailureManagerThreshold;

        @Nonnull
        public static PlaybackSessionFailureManagerConfig getInstance() {
            return INSTANCE;
        }

        @Nonnull
        public Set<String> getHandledUnrecoverableErrorSet() {
            return mHandledUnrecoverableErrorSet.getValue();
        }

        public boolean getPlaybackSessionFailureManagerEnabled() {
            return mPlaybackSessionFailureManagerEnabled.getValue();
        }

        @Override
        @Nonnull
        public TimeSpan getSlidingWindowLength() {
            return mPlaybackSessionFailureManagerWindowLength.getValue();
        }

        @Override
        public int getSlidingWindowThreshold() {
            return mPlaybackSessionFailureManagerThreshold.getValue();
        }

        /**
         * Defaults: enabled, five decryption, codec and license errors, a 15 minute window and a
         * threshold of 3.
         */
        private PlaybackSessionFailureManagerConfig() {
            // Create a list of the exceptions that can be handled by Playback Session Failure Manager
            final String insufficientOutputProtection =
                    PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_INSUFFICIENT_OUTPUT_PROTECTION.name();
            final String unsupportedOperation =
                    PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_UNSUPPORTED_OPERATION.name();
            final String codecConfigFailure =
                    PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG.name();
            final String generateChallengeFailure =
                    LicenseError.GENERATE_CHALLENGE_FAILURE.name();
            final String processResponseFailure =
                    LicenseError.PROCESS_RESPONSE_FAILURE.name();

            // If the client sets the handledUnrecoverableError to an empty list, then we will not
            // catch OPER and UnsupportedOperation even if PlaybackSessionFailureManager is enabled.
            mPlaybackSessionFailureManagerEnabled = newBooleanConfigValue("playbackSessionFailureManagerEnabled", true);
            // Entries are enum constant names separated by semicolons; a name that matches no
            // error code never matches in shouldHandle.
            mHandledUnrecoverableErrorSet = newSemicolonDelimitedStringSetConfigurationValue("handledUnrecoverableErrorSet",
                    insufficientOutputProtection, unsupportedOperation, codecConfigFailure, generateChallengeFailure,
                    processResponseFailure);
            mPlaybackSessionFailureManagerWindowLength = newTimeConfigurationValue("playbackSessionFailureManagerWindowLength",
                    TimeSpan.fromMinutes(15L), TimeUnit.MINUTES);
            mPlaybackSessionFailureManagerThreshold = newIntConfigValue("playbackSessionFailureManagerThreshold", 3);
        }

    }

    private static class SingletonHolder {
        private static final PlaybackSessionFailureManagerPolicy INSTANCE =
                new PlaybackSessionFailureManagerPolicy(PlaybackSessionFailureManagerConfig.getInstance());
    }
}
