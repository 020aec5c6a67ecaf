package com.amazon.avod.metrics.pmet;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The operations of the PmetAlexaService segment whose success or failure is counted, each
 * written into the metric name by {@link AlexaMetrics}.
 */
public enum AlexaOperations implements MetricParameter {
    /** Adding this device's context to a voice request. */
    ADD_DEVICE_CONTEXT("AddDeviceContext"),
    /** Removing this device's context. */
    REMOVE_DEVICE_CONTEXT("RemoveDeviceContext"),
    /** Parsing a directive sent to the device. */
    PARSE_DIRECTIVE("ParseDirective"),
    /** Acting on a playback directive. */
    PLAYBACK_ACTION("PlaybackAction"),
    /** Requesting a voice hint from the hint service. */
    REQUEST_HINT("RequestHint"),
    /** Sending an event back to the voice service. */
    SEND_EVENT("SendEvent"),
    /** Switching the device's interaction mode. */
    MODE_SWITCH("ModeSwitch"),
    /** Zooming by voice. */
    ZOOM("Zoom");

    /** The segment written into the metric name. */
    private final String mValue;

    AlexaOperations(final String value) {
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mValue;
    }
}
