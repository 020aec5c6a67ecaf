package com.amazon.avod.qos.metadata;

import javax.annotation.Nonnull;

/**
 * How the content of a playback or download reached the device, as reported with QoS events.
 */
public enum DeliveryType {
    STREAMING("Streaming"),
    DOWNLOAD("Download"),
    PRECACHE("Precache"),
    READYNOW("ReadyNow"),
    FREETIME("Freetime");

    private final String mReportingName;

    DeliveryType(@Nonnull final String reportingName) {
        mReportingName = reportingName;
    }

    /**
     * @return the name reported in QoS events and metrics
     */
    @Nonnull
    public String getReportingName() {
        return mReportingName;
    }
}
