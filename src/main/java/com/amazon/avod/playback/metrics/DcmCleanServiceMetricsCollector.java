package com.amazon.avod.playback.metrics;

import android.content.Context;

import com.amazon.avod.playback.metrics.internal.MetricReportingUtils;
import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Records each counter or timer once under DEFAULT_PROGRAM_NAME and once under the alternate
 * program name, each copy gated by its own DcmConfiguration switch.
 */
public class DcmCleanServiceMetricsCollector {

    @VisibleForTesting
    static final String NO_DATA = "NoData";

    @VisibleForTesting
    static final String DEFAULT_PROGRAM_NAME = "ATVAndroid";

    /**
     * Static, so a role or pivot set once is attached by every instance to every later record
     * until it is set again.
     */
    private static String sCurrentRole;
    private static String sVcrPivot;

    private final DcmConfiguration mDcmConfiguration;
    private final MetricsFactory mMetricsFactory;
    private final String mBuildName;
    private final String mProgramName;

    /**
     * The build and program names may come back null. A null build name is sent as NoData, and a
     * null program name turns off the alternate copy.
     */
    public DcmCleanServiceMetricsCollector(@Nonnull final Context context) {
        this(AndroidMetricsFactoryImpl.getInstance(context), new DcmConfiguration(),
                MetricReportingUtils.getAvodBuildName(context), MetricReportingUtils.getDcmProgramName(context));
    }

    @VisibleForTesting
    DcmCleanServiceMetricsCollector(@Nonnull final MetricsFactory metricsFactory,
                    @Nonnull final DcmConfiguration dcmConfiguration,
                    @Nullable final String buildName,
                    @Nullable final String programName) {
        mMetricsFactory = Preconditions.checkNotNull(metricsFactory, "metricsFactory");
        mDcmConfiguration = Preconditions.checkNotNull(dcmConfiguration, "dcmConfiguration");
        mBuildName = buildName;
        mProgramName = programName;
    }

    /**
     * Helper method to add pivots to a MetricEvent
     * @param metricEvent Metric event of which pivot is to be added.
     * @param pivotName pivot name for logging. Should be a valid string value.
     * @param pivotValue pivot value for logging
     * @return returns modified event with a new pivot.
     */
    private MetricEvent addPivots(MetricEvent metricEvent, String pivotName, String pivotValue) {
        // A null value becomes NoData, so every recorded event carries all four pivots.
        final String value = pivotValue == null ? NO_DATA : pivotValue;
        metricEvent.addString(pivotName, value);
        return metricEvent;
    }

    /**
     * Helper method to add pivots and record the MetricEvent
     * @param metricEvent MetricEvent for which pivots need to be added.
     */
    private void addPivotsAndRecord(MetricEvent metricEvent) {
        metricEvent = addPivots(metricEvent, "appVersion", mBuildName);
        metricEvent = addPivots(metricEvent, "householdRole", sCurrentRole);
        metricEvent = addPivots(metricEvent, "vcrPivot", sVcrPivot);
        metricEvent = addPivots(metricEvent, "programName", mProgramName);
        mMetricsFactory.record(metricEvent);
    }

    /**
     * Sets current role.
     */
    public static void setCurrentRole(@Nonnull final String role) {
        // Null is rejected, so once a role is set it cannot be cleared. The vcr pivot, in
        // contrast, can be reset to null.
        sCurrentRole = Preconditions.checkNotNull(role, "role");
    }

    /**
     * Set the current vcr pivot.
     */
    public static void setVcrPivot(@Nullable final String vcrPivot) {
        sVcrPivot = vcrPivot;
    }

    /**
     * Records metric event with a counter.
     * @param metricName Name with which metric to be logged
     * @param counterName Name of counter
     */
    public void recordCounter(@Nonnull final String metricName, @Nonnull final String counterName) {
        // Increments the counter by 1.
        recordCounter(metricName, counterName, 1L);
    }

    /**
     * Records metric event with a counter.
     * @param metricName Name with which metric to be logged
     * @param counterName Name of counter
     * @param counterValue Value of counter
     */
    public void recordCounter(@Nonnull final String metricName, @Nonnull final String counterName, final long counterValue) {
        // Checked before any event is created, so a null name records nothing for either program
        // name.
        Preconditions.checkNotNull(metricName);
        Preconditions.checkNotNull(counterName);

        // Example: with both switches on and a program name of "X", one call records two separate
        // events, one under ATVAndroid and one under X. With both switches off, nothing is
        // recorded.
        if (mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
        final MetricEvent event = mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, metricName);
        event.incrementCounter(counterName, counterValue);
        addPivotsAndRecord(event);
        }

        // A null program name skips this copy even when the switch is on. If the program name
        // equals DEFAULT_PROGRAM_NAME, both copies land under the same name.
        if (mProgramName != null && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName()) {
            MetricEvent event = mMetricsFactory.createMetricEvent(mProgramName, metricName);
            event.incrementCounter(counterName, counterValue);
            addPivotsAndRecord(event);
        }
    }

    /**
     * Records metric event with a timer.
     * @param metricName Name with which metric to be logged
     * @param timerName Name of timer
     * @param timeValue TimeValue of timer
     */
    public void recordTimer(@Nonnull final String metricName, @Nonnull final String timerName, final long timeValue) {
        Preconditions.checkNotNull(metricName);
        Preconditions.checkNotNull(timerName);

        // Follows the same two-copy rule as recordCounter.
        if (mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
        final MetricEvent event = mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, metricName);
        event.addTimer(timerName, timeValue);
        addPivotsAndRecord(event);
        }

        if (mProgramName != null && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName()) {
            MetricEvent event = mMetricsFactory.createMetricEvent(mProgramName, metricName);
            event.addTimer(timerName, timeValue);
            addPivotsAndRecord(event);
        }
    }
}
