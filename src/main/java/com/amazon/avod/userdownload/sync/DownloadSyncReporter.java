/*
 * Gathers, for each download, counts and notes of the successes, failures and no-ops that one sync
 * action records, then turns them into one event per download when issueReport is called.
 * Downloads are hash-map keys, so UserDownload equality decides which records merge. issueReport
 * sends a failure event if any failure was recorded, a success event if only successes were, and a
 * no-op event only when neither, then clears everything so the reporter can collect the next
 * batch. Durations since the last successful sync skip this accumulation and go straight to the
 * event reporter.
 */
package com.amazon.avod.userdownload.sync;

import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Collects the results of a sync action per {@link UserDownload} and reports them through the
 * {@link UserDownloadEventReporter}.
 */
public class DownloadSyncReporter {
    /**
     * Every add method puts the download here; issueReport walks only this set, so it decides
     * which downloads get an event.
     */
    private final Set<UserDownload> mDownloads = new HashSet<UserDownload>();
    /**
     * Tags every log line and event this reporter produces.
     */
    private final DownloadSyncType mSyncType;
    private final UserDownloadEventReporter mUserDownloadEventReporter;

    /*
     * Once the group of reports are issued, these are cleared and available
     * for the next reports.
     */
    private final Map<UserDownload, Integer> mSuccessCount = new HashMap<UserDownload, Integer>();
    /**
     * Counts are missing until the first record for a download; readers treat a missing count as
     * zero.
     */
    private final Map<UserDownload, Integer> mFailureCount = new HashMap<UserDownload, Integer>();
    private final Map<UserDownload, Integer> mNoOpCount = new HashMap<UserDownload, Integer>();
    /**
     * Notes for one download are joined with " | " in the order they were added.
     */
    private final Map<UserDownload, String> mSuccessLog = new HashMap<UserDownload, String>();
    private final Map<UserDownload, String> mFailureLog = new HashMap<UserDownload, String>();
    private final Map<UserDownload, String> mNoOpLog = new HashMap<UserDownload, String>();
    /**
     * Holds only the first error code given for each download.
     */
    private final Map<UserDownload, MetricParameter> mErrorCodes = new HashMap<UserDownload, MetricParameter>();

    /**
     * DownloadSyncManager creates one per action it builds, each tagged with that action's sync
     * type.
     */
    DownloadSyncReporter(@Nonnull final DownloadSyncType syncType,
                         @Nonnull final UserDownloadEventReporter reporter) {
        mSyncType = Preconditions.checkNotNull(syncType);
        mUserDownloadEventReporter = Preconditions.checkNotNull(reporter);
    }

    private void addNoteToLog(@Nonnull final UserDownload download,
                              @Nonnull final Map<UserDownload, String> noteLog,
                              @Nonnull final String note) {
        final String existing = noteLog.get(download);
        // For example, notes "a" then "b" are stored as "a | b".
        final String newEntry = (existing != null) ? existing + " | " + note : note;
        noteLog.put(download, newEntry);
    }

    /**
     * Empties every collection, so the next batch starts with no counts, notes or codes.
     */
    private void clearReport() {
        mDownloads.clear();
        mFailureCount.clear();
        mSuccessCount.clear();
        mNoOpCount.clear();
        mFailureLog.clear();
        mSuccessLog.clear();
        mNoOpLog.clear();
        mErrorCodes.clear();
    }

    private void incrementCount(@Nonnull final UserDownload download,
                                @Nonnull final Map<UserDownload, Integer> reportCount) {
        final Integer existing = reportCount.get(download);
        // Starts at 1 for a new download; a third failure for the same download stores 3.
        final int newValue = (existing == null) ? 1 : existing.intValue() + 1;
        reportCount.put(download, newValue);
    }

    /*
     * Adds a failure with a detailed message. The detail goes to the log only, not to the report.
     */
    void addDetailedFailure(@Nonnull final UserDownload download,
                            @Nonnull final String note,
                            @Nonnull final String detailed) {
        // Never stores an error code, so a later failure that carries a code can still set one.
        mDownloads.add(download);
        incrementCount(download, mFailureCount);
        addNoteToLog(download, mFailureLog, note);
        DLog.logf("DWNLD %s failure asin:%s count:%d detail:%s",
                mSyncType, download.getAsin(), mFailureCount.get(download), detailed);
    }

    void addFailure(@Nonnull final UserDownload download, @Nonnull final String note) {
        // Same as a detailed failure without the detail, with no error code.
        addFailureWithErrorCode(download, note, Optional.<MetricParameter>absent());
    }

    void addFailureWithErrorCode(@Nonnull final UserDownload download,
                                 @Nonnull final String note,
                                 @Nonnull final Optional<MetricParameter> errorParam) {
        mDownloads.add(download);
        incrementCount(download, mFailureCount);
        addNoteToLog(download, mFailureLog, note);

        // First code wins: failures with codes A then B report A.
        if (errorParam.isPresent() && mErrorCodes.get(download) == null) {
            mErrorCodes.put(download, errorParam.get());
        }

        DLog.logf("DWNLD %s failure asin:%s count:%d note:%s",
                mSyncType, download.getAsin(), mFailureCount.get(download), note);
    }

    /**
     * No-ops are not logged, and the note is optional.
     */
    void addNoOp(@Nonnull final UserDownload download, @Nonnull final Optional<String> note) {
        mDownloads.add(download);
        incrementCount(download, mNoOpCount);

        if (note.isPresent()) {
            addNoteToLog(download, mNoOpLog, note.get());
        }
    }

    void addSuccess(@Nonnull final UserDownload download, @Nonnull final String note) {
        mDownloads.add(download);
        incrementCount(download, mSuccessCount);
        addNoteToLog(download, mSuccessLog, note);
        DLog.logf("DWNLD %s success asin:%s count:%d note:%s",
                mSyncType, download.getAsin(), mSuccessCount.get(download), note);
    }

    /**
     * Drops all collected results without sending any event.
     */
    void clearReportForDebugUseOnly() {
        clearReport();
    }

    @VisibleForTesting
    String createDownloadReport(@Nonnull final UserDownload download) {
        // Summary of the successes, failures and no-ops accumulated for this download.
        final Integer successCount = mSuccessCount.get(download);
        final Integer failureCount = mFailureCount.get(download);
        final Integer noOpCount = mNoOpCount.get(download);

        final int s = (successCount == null) ? 0 : successCount.intValue();
        final int f = (failureCount == null) ? 0 : failureCount.intValue();
        final int n = (noOpCount == null) ? 0 : noOpCount.intValue();
        // For example, 2 successes and 1 failure give "T:3 F:1 S:2 N:0. " followed by the failure
        // notes, then the success notes.
        final int t = s + f + n;

        final StringBuilder reportBuilder = new StringBuilder();
        reportBuilder.append(String.format("T:%d F:%d S:%d N:%d. ", t, f, s, n));
        if (f > 0) {
            reportBuilder.append(String.format("F: %s. ", mFailureLog.get(download)));
        }
        if (s > 0) {
            reportBuilder.append(String.format("S: %s. ", mSuccessLog.get(download)));
        }
        if (n > 0) {
            reportBuilder.append(String.format("N: %s. ", mNoOpLog.get(download)));
        }

        return reportBuilder.toString();
    }

    void issueReport() {
        // The set is a HashSet, so the order of events is unspecified.
        for (final UserDownload download : mDownloads) {
            final Integer failureCount = mFailureCount.get(download);
            final Integer successCount = mSuccessCount.get(download);
            final Integer noOpCount = mNoOpCount.get(download);

            final int f = (failureCount == null) ? 0 : failureCount.intValue();
            final int s = (successCount == null) ? 0 : successCount.intValue();
            final int n = (noOpCount == null) ? 0 : noOpCount.intValue();

            // A download with successes or failures gets a full text report; the no-op event below
            // carries no text.
            if (f > 0 || s > 0) {
                final String report = createDownloadReport(download);

                // A single failure among many successes makes it a failure event, e.g. S:4 F:1 is
                // reported as a failure.
                if (f == 0) {
                    mUserDownloadEventReporter.reportDownloadSyncActionSuccess(
                            download,
                            mSyncType,
                            report);
                    DLog.logf("DWNLD %s success report - asin:%s report: %s", mSyncType, download.getAsin(), report);
                } else {
                    //If there was a failure, report the failure.
                    final Optional<MetricParameter> metricParam = Optional.fromNullable(mErrorCodes.get(download));
                    // The metric parameter is absent when no failure for this download carried an
                    // error code.
                    mUserDownloadEventReporter.reportDownloadSyncActionFailure(download, mSyncType, report, metricParam);
                    DLog.logf("DWNLD %s failure report - asin:%s report: %s", mSyncType, download.getAsin(), report);
                }
            } else if (n > 0) {
                mUserDownloadEventReporter.reportDownloadSyncActionNoOp(
                        download,
                        mSyncType,
                        Optional.<String>absent());
            }
        }

        // Cleared after every event is sent, even when there was nothing to report.
        clearReport();
    }

    /**
     * The SyncAction can report the time duration since the license was last refreshed for the content.
     *
     * @param drmScheme DRM scheme used for this download.
     * @param durationSecs Duration since the last successful sync, as passed by the sync action.
     */
    void reportDurationSinceLastSuccessfulSyncSecs(@Nonnull final DrmScheme drmScheme,
                                                   @Nonnegative final long durationSecs) {
        // Sent at once; it is neither stored nor cleared by clearReport.
        mUserDownloadEventReporter.reportDurationSinceLastSuccessfulSyncSecs(mSyncType, drmScheme, durationSecs);
    }
}
