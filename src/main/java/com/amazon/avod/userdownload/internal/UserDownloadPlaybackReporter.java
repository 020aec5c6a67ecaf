package com.amazon.avod.userdownload.internal;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * This class is responsible for reporting playback analytics.
 *
 * A reporter instance allows for a single download playback session to be started and finished.
 * Finishing is final with no option for restart.
 * </p>
 * The 'Started' event may be invoked multiple times. It is the responsibility of this class to
 * not send duplicate start reports.
 */
@NotThreadSafe
public class UserDownloadPlaybackReporter {

    /**
     * The session moves only forward through REQUEST_CREATED, PLAYBACK_STARTED and
     * PLAYBACK_FINISHED. Finish can also be reached straight from REQUEST_CREATED, and
     * PLAYBACK_FINISHED is terminal.
     */
    private final UserDownload mUserDownload;
    private final UserDownloadEventReporter mEventReporter;
    private PlayStateProgress mProgress;
    /**
     * This is the most recent error reported before finish, or absent if there was none. It is
     * passed unchanged to the availability metric, and its presence decides the reported error
     * status.
     */
    private Optional<MediaErrorCode> mError;

    UserDownloadPlaybackReporter(final @Nonnull UserDownload userDownload,
                                 final @Nonnull UserDownloadEventReporter eventReporter) {
        mUserDownload = Preconditions.checkNotNull(userDownload, "userDownload");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mProgress = PlayStateProgress.REQUEST_CREATED;
        mError = Optional.absent();
    }

    /**
     * Invoked to report that playback encountered an error.
     */
    public void reportDownloadPlaybackErrored(final @Nonnull MediaErrorCode errorCode) {
        Preconditions.checkNotNull(errorCode, "errorCode");

        // Once finished, the availability metric has already been decided, so later errors are
        // dropped with a warning.
        if (mProgress == PlayStateProgress.PLAYBACK_FINISHED) {
            DLog.warnf("DWNLD Attempted to report additional playback events on a session that has already completed");
        } else {
            // Record the session error, replacing any previously recorded one.
            mError = Optional.of(errorCode);
        }
    }

    /**
     * Ends the session for good; any later call to this or the other report methods only logs a
     * warning. The metric is sent unless the session never started and saw no error: not started
     * with no error sends nothing, not started with an error sends it, and started always sends
     * it.
     */
    public void reportDownloadPlaybackFinished() {
        if (mProgress == PlayStateProgress.PLAYBACK_FINISHED) {
            DLog.warnf("DWNLD Attempted to report additional playback events on a session that has already completed");
        } else {
            // The earlier state must be kept before it is overwritten, because the reporting
            // decision below depends on whether start was ever reached.
            final PlayStateProgress prevProgress = mProgress;
            // The state is set before the metric call, so a second finish is rejected even if that
            // call throws.
            mProgress = PlayStateProgress.PLAYBACK_FINISHED;

            final DownloadMetrics.ErrorStatusResult status;
            if (mError.isPresent()) {
                status = DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS;
            } else {
                status = DownloadMetrics.ErrorStatusResult.NO_ERRORS;
            }

            // Avoid executing on "no op" invocation. Must not report if start event was not
            // invoked successfully (REQUEST_CREATED) and error status is NO_ERRORS.
            if (prevProgress != PlayStateProgress.REQUEST_CREATED
                    || status != DownloadMetrics.ErrorStatusResult.NO_ERRORS) {
                mEventReporter.reportActiveAvailabilityMetric(mUserDownload, mError);
            }
        }
    }

    /**
     * Sends the playback report at most once per session; repeats and starts after finish are
     * ignored with a warning.
     */
    public void reportDownloadPlaybackStarted() {
        if (mProgress == PlayStateProgress.PLAYBACK_FINISHED
                || mProgress == PlayStateProgress.PLAYBACK_STARTED) {
            DLog.warnf("DWNLD Attempted to report the start of playback multiple times or for a session that has already completed");
        } else {
            mEventReporter.reportDownloadPlayback(mUserDownload);
            // The state changes only after the report call returns, so if that call throws, a
            // later start will try again.
            mProgress = PlayStateProgress.PLAYBACK_STARTED;
        }
    }

    /**
     * Compared only with ==, so the order of the constants carries no meaning in this class.
     */
    private enum PlayStateProgress {
        REQUEST_CREATED,
        PLAYBACK_STARTED,
        PLAYBACK_FINISHED
    }
}
