package com.amazon.avod.userdownload.reporting;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Why a download operation happened; reported with the operation's metric and QoS event.
 */
public interface Cause extends MetricParameter {
    /**
     * @return the operation and cause, e.g. "DownloadQueuePause:Automatic:WANConnected".
     */
    @Nonnull
    String getCauseMessage();

    /**
     * @return the download event sub-type the cause is reported under.
     */
    String getEventSubType();
}
