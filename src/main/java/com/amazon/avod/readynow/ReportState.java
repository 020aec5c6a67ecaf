package com.amazon.avod.readynow;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * The state of a ReadyNow download as reported to ReadyNow (and in the download metrics).
 */
public enum ReportState implements MetricParameter {
    ENQUEUE_SUCCESS,
    ENQUEUE_FAILURE,
    DOWNLOAD_IN_PROGRESS,
    DOWNLOAD_PAUSED,
    DOWNLOAD_SUCCESS,
    DOWNLOAD_FAILED,
    SAVE_FAILURE;

    /**
     * @return the name of this state as it is reported
     */
    @Nonnull
    public String getName() {
        return name();
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return getName();
    }
}
