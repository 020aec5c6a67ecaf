/*
 * Keeps a download's error KPI counters up to date as errors arrive and tracking windows close.
 * processError bumps the since-baseline and since-milestone counts by error severity, and
 * startNewBaseline closes a baseline window by adding one to an availability tally and zeroing the
 * baseline counts. Each transition builds a new ErrorKPIMetrics from all eight getters of the
 * current one and changes only the targeted values, so the argument order in each constructor call
 * must match. The shouldEnd* predicates decide, from the download's state change and furthest
 * milestone, when tracking stops.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.DownloadMetrics;

import javax.annotation.Nonnull;

/**
 * KPI Transitions.
 */
public class ErrorKPIMetricsTransitions {

    /**
     * Adds one to the available-without-errors tally and copies the other seven counters
     * unchanged.
     */
    @Nonnull
    private static UserDownload.ErrorKPIMetrics incrementAvailableWithoutErrors(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        return new UserDownload.ErrorKPIMetrics(
                current.getUnexpectedErrorCountSinceBaseline(),
                current.getByDesignErrorCountSinceBaseline(),
                current.getUnexpectedErrorCountSinceMilestone(),
                current.getByDesignErrorCountSinceMilestone(),
                current.getTimesAvailableWithoutErrors() + 1,
                current.getTimesUnavailableWithUnexpectedErrors(),
                current.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                current.getTimesUnavailableWithByDesignErrors()
        );
    }

    /**
     * Counts one by-design error in both windows at once: the since-baseline and since-milestone
     * by-design counts each rise by one, so the two windows stay in step.
     */
    @Nonnull
    private static UserDownload.ErrorKPIMetrics incrementByDesignErrorCount(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        return new UserDownload.ErrorKPIMetrics(
                current.getUnexpectedErrorCountSinceBaseline(),
                current.getByDesignErrorCountSinceBaseline() + 1,
                current.getUnexpectedErrorCountSinceMilestone(),
                current.getByDesignErrorCountSinceMilestone() + 1,
                current.getTimesAvailableWithoutErrors(),
                current.getTimesUnavailableWithUnexpectedErrors(),
                current.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                current.getTimesUnavailableWithByDesignErrors()
        );
    }

    /**
     * Adds one to the unavailable-with-by-design-errors tally only.
     */
    @Nonnull
    private static UserDownload.ErrorKPIMetrics incrementUnavailableWithByDesignErrors(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        return new UserDownload.ErrorKPIMetrics(
                current.getUnexpectedErrorCountSinceBaseline(),
                current.getByDesignErrorCountSinceBaseline(),
                current.getUnexpectedErrorCountSinceMilestone(),
                current.getByDesignErrorCountSinceMilestone(),
                current.getTimesAvailableWithoutErrors(),
                current.getTimesUnavailableWithUnexpectedErrors(),
                current.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                current.getTimesUnavailableWithByDesignErrors() + 1
        );
    }

    /**
     * Adds one to the tally for windows that saw both unexpected and by-design errors; the
     * single-kind tallies are left alone.
     */
    @Nonnull
    private static UserDownload.ErrorKPIMetrics incrementUnavailableWithUnexpectedAndByDesignErrors(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        return new UserDownload.ErrorKPIMetrics(
                current.getUnexpectedErrorCountSinceBaseline(),
                current.getByDesignErrorCountSinceBaseline(),
                current.getUnexpectedErrorCountSinceMilestone(),
                current.getByDesignErrorCountSinceMilestone(),
                current.getTimesAvailableWithoutErrors(),
                current.getTimesUnavailableWithUnexpectedErrors(),
                current.getTimesUnavailableWithUnexpectedAndByDesignErrors() + 1,
                current.getTimesUnavailableWithByDesignErrors()
        );    }

    /**
     * Adds one to the unavailable-with-unexpected-errors tally only.
     */
    @Nonnull
    private static UserDownload.ErrorKPIMetrics incrementUnavailableWithUnexpectedErrors(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        return new UserDownload.ErrorKPIMetrics(
                current.getUnexpectedErrorCountSinceBaseline(),
                current.getByDesignErrorCountSinceBaseline(),
                current.getUnexpectedErrorCountSinceMilestone(),
                current.getByDesignErrorCountSinceMilestone(),
                current.getTimesAvailableWithoutErrors(),
                current.getTimesUnavailableWithUnexpectedErrors() + 1,
                current.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                current.getTimesUnavailableWithByDesignErrors()
        );
    }

    /**
     * Mirror of incrementByDesignErrorCount for unexpected errors: both the since-baseline and
     * since-milestone unexpected counts rise by one.
     */
    @Nonnull
    private static UserDownload.ErrorKPIMetrics incrementUnexpectedErrorCount(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        return new UserDownload.ErrorKPIMetrics(
                current.getUnexpectedErrorCountSinceBaseline() + 1,
                current.getByDesignErrorCountSinceBaseline(),
                current.getUnexpectedErrorCountSinceMilestone() + 1,
                current.getByDesignErrorCountSinceMilestone(),
                current.getTimesAvailableWithoutErrors(),
                current.getTimesUnavailableWithUnexpectedErrors(),
                current.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                current.getTimesUnavailableWithByDesignErrors()
        );
    }

    /**
     * True only when the download moves from a non-deletion state into a deletion state; a move
     * between two deletion states returns false, so the same deletion is not counted twice.
     */
    private static boolean isDeletion(@Nonnull final UserDownload download, @Nonnull final UserDownloadState newState) {
        return !UserDownloadState.DELETION_STATES.contains(download.getState()) && UserDownloadState.DELETION_STATES.contains(newState);
    }

    /**
     * Severity comes from ErrorCategorization for the given milestone and error; any severity
     * other than 2 or 3 returns the same current instance with no counter changed.
     */
    @Nonnull
    public static UserDownload.ErrorKPIMetrics processError(@Nonnull final UserDownload.ErrorKPIMetrics current,
                                                            @Nonnull final ProgressMilestone currentMilestone,
                                                            @Nonnull final MediaErrorCode error) {
        UserDownload.ErrorKPIMetrics newMetrics = current;
        final int errorType = ErrorCategorization.getErrorSeverity(currentMilestone, error);

        // Severity 2 counts as an unexpected error, severity 3 as a by-design error.
        if (errorType == 2) {
            newMetrics = incrementUnexpectedErrorCount(current);
        } else if (errorType == 3) {
            newMetrics = incrementByDesignErrorCount(current);
        }

        return newMetrics;
    }

    @Nonnull
    private static UserDownload.ErrorKPIMetrics resetBaselineErrorCounts(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        return new UserDownload.ErrorKPIMetrics(
                0,
                0,
                current.getUnexpectedErrorCountSinceMilestone(),
                current.getByDesignErrorCountSinceMilestone(),
                current.getTimesAvailableWithoutErrors(),
                current.getTimesUnavailableWithUnexpectedErrors(),
                current.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                current.getTimesUnavailableWithByDesignErrors()
        );
    }

    /**
     * Ends availability tracking only when a download whose furthest milestone is COMPLETED is
     * deleted.
     */
    public static boolean shouldEndAvailabilityTracking(@Nonnull final UserDownload current, @Nonnull final UserDownloadState newState) {
        return isDeletion(current, newState) && current.getFurthestMilestone() == ProgressMilestone.COMPLETED;
    }

    /**
     * The two predicates it combines are mutually exclusive through the COMPLETED check, so at
     * most one of them can be true for a given call.
     */
    public static boolean shouldEndErrorKPITracking(@Nonnull final UserDownload current, @Nonnull final UserDownloadState newState) {
        return shouldEndReliabilityTracking(current, newState) || shouldEndAvailabilityTracking(current, newState);
    }

    /**
     * Ends reliability tracking when a download that never reached COMPLETED becomes DOWNLOADED or
     * is deleted. A DOWNLOADED transition with the furthest milestone already COMPLETED ends
     * neither kind of tracking.
     */
    public static boolean shouldEndReliabilityTracking(@Nonnull final UserDownload current, @Nonnull final UserDownloadState newState) {
        return (newState == UserDownloadState.DOWNLOADED || isDeletion(current, newState)) && current.getFurthestMilestone() != ProgressMilestone.COMPLETED;
    }

    @Nonnull
    public static UserDownload.ErrorKPIMetrics startNewBaseline(@Nonnull final UserDownload.ErrorKPIMetrics current) {
        UserDownload.ErrorKPIMetrics newMetrics = current;

        // The status is read from current, before the reset, so it reflects the window being
        // closed. Exactly one of the four tallies gets one added.
        if (current.getStatusSinceBaseline() == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS) {
            newMetrics = incrementUnavailableWithUnexpectedAndByDesignErrors(current);
        } else if (current.getStatusSinceBaseline() == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS) {
            newMetrics = incrementUnavailableWithUnexpectedErrors(current);
        } else if (current.getStatusSinceBaseline() == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS) {
            newMetrics = incrementUnavailableWithByDesignErrors(current);
        } else {
            // Any other status, including one with no errors, counts as available without errors.
            newMetrics = incrementAvailableWithoutErrors(current);
        }

        // The reset is applied to the incremented copy, so the tally bump survives. For example,
        // baseline counts of 3 unexpected and 1 by-design with a mixed status give the mixed tally
        // plus one, baseline counts 0 and 0, and milestone counts unchanged.
        return resetBaselineErrorCounts(newMetrics);
    }
}
