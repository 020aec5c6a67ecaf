package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Base class to define the behaviour for a single sync action.
 */
public abstract class DownloadSyncAction {
    /**
     * Terminal states are DOWNLOADED and ERROR; these are also the default states a subclass acts
     * on.
     */
    protected static final ImmutableSet<UserDownloadState> TERMINAL_DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.DOWNLOADED, UserDownloadState.ERROR);
    protected static final ImmutableSet<UserDownloadState> ACTIVE_DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.QUEUED, UserDownloadState.DOWNLOADING, UserDownloadState.PAUSED, UserDownloadState.WAITING);
    protected static final ImmutableSet<UserDownloadState> DEFAULT_APPLICABLE_DOWNLOAD_STATES = TERMINAL_DOWNLOAD_STATES;
    /**
     * Union of the active and terminal sets, used by actions that must see every download.
     */
    protected static final ImmutableSet<UserDownloadState> COMPLETE_APPLICABLE_DOWNLOAD_STATES =
            ImmutableSet.copyOf(Sets.union(ACTIVE_DOWNLOAD_STATES, TERMINAL_DOWNLOAD_STATES));

    private final String mSyncTimeKey;
    private final DownloadSyncReporter mDownloadSyncReporter;
    private final SharedPreferences mSharedPreferences;
    /**
     * Not final so that updateSyncTTL can change it; the new value takes effect at the next
     * updateSyncTime.
     */
    private long mSyncTTL;

    /**
     * Creates a sync action with the provided parameters.
     *
     * @param syncTimeKey The key into {@link SharedPreferences} to find next sync time.
     * @param downloadSyncReporter A reporting class to stream metrics to
     * @param sharedPreferences SharedPreferences to store sync metadata
     * @param syncTTL The sync frequency in milliseconds.
     */
    DownloadSyncAction(@Nonnull final String syncTimeKey,
                       @Nonnull final DownloadSyncReporter downloadSyncReporter,
                       @Nonnull final SharedPreferences sharedPreferences,
                       @Nonnegative final long syncTTL) {
        mSyncTimeKey = Preconditions.checkNotNull(syncTimeKey, "SyncTimeKey");
        mDownloadSyncReporter = Preconditions.checkNotNull(downloadSyncReporter, "DownloadSyncReporter");
        mSharedPreferences = Preconditions.checkNotNull(sharedPreferences, "SharedPreferences");
        mSyncTTL = Preconditions2.checkNonNegative(syncTTL, "syncTTL");
    }

    /**
     * Reads the timestamp of when this action will be eligible to run again.
     * @return time in milli-seconds
     */
    private long getNextSyncTime() {
        // When no time has been stored yet it falls back to now, which makes a new action
        // immediately due.
        return mSharedPreferences.getLong(mSyncTimeKey, System.currentTimeMillis());
    }

    /**
     * Logs details of a failed operation.
     *
     * @param userDownload The download for which the failure was observed.
     * @param message The message that indicates the failure that occurred.
     * @param exceptionMessageOrStackTrace The exception message or stack trace that indicates the cause of failure.
     */
    void addDetailedFailureReport(final UserDownload userDownload, final String message, final String exceptionMessageOrStackTrace) {
        mDownloadSyncReporter.addDetailedFailure(userDownload, message, exceptionMessageOrStackTrace);
    }

    /**
     * Logs the result of a failed operation.
     * @param userDownload The download sync reporter tag
     * @param message A human readable summary of what occurred.
     */
    void addFailureReport(final UserDownload userDownload, final String message) {
        mDownloadSyncReporter.addFailure(userDownload, message);
    }

    /**
     * Logs the result of a failed operation with an error code attribute.
     *
     * @param userDownload The download sync reporter tag
     * @param message A human readable summary of what occurred
     * @param errorCode The error code
     */
    void addFailureReport(final UserDownload userDownload, final String message, final MetricParameter errorCode) {
        mDownloadSyncReporter.addFailureWithErrorCode(userDownload, message, Optional.of(errorCode));
    }

    /**
     * Logs the result when an operation has nothing to do.
     *
     * @param userDownload The download sync reporter tag
     * @param message A human readable summary of what occurred
     */
    void addNoOpReport(final UserDownload userDownload, final Optional<String> message) {
        mDownloadSyncReporter.addNoOp(userDownload, message);
    }

    /**
     * Logs the result of a successful operation.
     *
     * @param userDownload The download sync reporter tag
     * @param message A human readable summary of what occurred
     */
    void addSuccessReport(final UserDownload userDownload, final String message) {
        mDownloadSyncReporter.addSuccess(userDownload, message);
    }

    /**
     * All {@link UserDownloadState} values that indicate that performSyncAction should be run against a
     * given {@code UserDownload}.
     *
     * @return The applicable states.
     */
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        return DEFAULT_APPLICABLE_DOWNLOAD_STATES;
    }

    /**
     * Called when sync (calling {@link #performSyncActionIfNeeded(UserDownload)} on all eligible downloads) is completed.
     */
    public void onSyncCompleted() {
        // The report is issued first, and then the next sync time is pushed forward by the TTL.
        mDownloadSyncReporter.issueReport();
        updateSyncTime();
    }

    /**
     * Performs the sync action on the given download.
     *
     * @param userDownload The input download.
     */
    abstract void performSyncAction(@Nonnull final UserDownload userDownload);

    /**
     * Performs the sync action if the {@code userDownload}'s {@link UserDownloadState} is any of the value in
     * {@link #getApplicableDownloadStates} set.
     *
     * @param userDownload The input download.
     */
    public void performSyncActionIfNeeded(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        // Downloads in any other state are ignored silently, and performSyncAction is never called
        // for them.
        if (getApplicableDownloadStates().contains(userDownload.getState())) {
            performSyncAction(userDownload);
        }
    }

    /**
     * Logs a metric indicating the duration since last successful sync for a Download associated with a particular
     * {@link DrmScheme}
     */
    void reportDurationSinceLastSuccessfulSyncSecs(@Nonnull final DrmScheme drmScheme, @Nonnegative final long durationSecs) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions2.checkNonNegative(durationSecs, "durationSecs");

        mDownloadSyncReporter.reportDurationSinceLastSuccessfulSyncSecs(drmScheme, durationSecs);
    }

    /**
     * Sets the timestamp to get the next sync time.
     *
     * @param syncTime the next time this sync action can be reattempted again in performSyncAction.
     */
    void setSyncByTime(final long syncTime) {
        // Only moves the stored time earlier, never later. With now=1,000 and stored=5,000:
        // syncTime=3,000 stores 3,000, but syncTime=8,000 gives min=5,000, which equals the stored
        // value, so nothing is written. If the stored time is 500 (past), syncTime is written
        // directly.
        final long currentTime = System.currentTimeMillis();
        final long nextSyncTime = getNextSyncTime();
        // A time that is not in the future gives newSyncTime <= currentTime, so it is never
        // stored.
        Preconditions2.checkArgumentWeakly(syncTime > currentTime, "Provided sync time is in the past");
        final long newSyncTime = nextSyncTime > currentTime ? Math.min(syncTime, nextSyncTime) : syncTime;
        if (newSyncTime > currentTime && newSyncTime != nextSyncTime) {
            // A write only happens when newSyncTime equals syncTime, so storing syncTime is
            // equivalent. apply() updates the in-memory preferences immediately and writes to disk
            // asynchronously.
            mSharedPreferences.edit().putLong(mSyncTimeKey, syncTime).apply();
        }
    }

    /**
     * Check if the action should sync by comparing the syncTime to the current time.
     *
     * @return {@code true} if the next sync time has been reached and {@code false} otherwise.
     */
    public boolean shouldAttemptSync() {
        // A stored time equal to now counts as due.
        return System.currentTimeMillis() >= getNextSyncTime();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Updates the sync ttl value for this download sync action.
     *
     * @param newSyncTTL The new sync TTL in milliseconds before this action can be reattempted. Must not be negative.
     */
    public void updateSyncTTL(@Nonnegative final long newSyncTTL) {
        mSyncTTL = Preconditions2.checkNonNegative(newSyncTTL, "newSyncTTL");
    }

    /**
     * Adds the pre-configured TTL value to the current system time and uses it to update internal counters.
     * This will not update the next sync time if there is one configured with a smaller time value.
     */
    void updateSyncTime() {
        // With a TTL of 0 the time equals now, which is not in the future, so nothing is stored
        // and the action stays due.
        setSyncByTime(mSyncTTL + System.currentTimeMillis());
    }
}
