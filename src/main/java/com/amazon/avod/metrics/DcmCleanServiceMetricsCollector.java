package com.amazon.avod.metrics;

import android.content.Context;

import com.amazon.avod.metrics.internal.MetricReportingUtils;
import com.amazon.avod.perf.MetricPriority;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.client.metrics.common.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.common.Channel;
import com.amazon.client.metrics.common.MetricEvent;
import com.amazon.client.metrics.common.MetricsFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Emits PMET counters and timers with DCM pivots, for the default program name and,
 * when enabled, for an alternate program name.
 */
public class DcmCleanServiceMetricsCollector {
    /**
     * Program name used for the default emission; the alternate emission uses the name read from
     * the context.
     */
    @VisibleForTesting
    static final String DEFAULT_PROGRAM_NAME = "ATVAndroid";
    @VisibleForTesting
    static final String NO_DATA = "NoData";

    private final MetricsFactory mMetricsFactory;
    private final DcmConfiguration mDcmConfiguration;
    private final ConfigurationCache mConfigurationCache;
    private final String mBuildName;
    private final String mProgramName;
    private final boolean mUseDefaultMetricsConfiguration;

    /**
     * Creates a metrics collector that sets up the metrics event and then fires it off to the {@link MetricsFactory}.
     * @param context Android context to fetch the AVOD build name and program name and the metrics factory.
     * @param useDefaultMetricsConfiguration Set this to {@code true} to always emit metrics for default
     *                                       program. Sets this to {@code false} if you need to emit metrics
     *                                       for alternate program
     */
    public DcmCleanServiceMetricsCollector(@Nonnull final Context context, final boolean useDefaultMetricsConfiguration) {
        this(AndroidMetricsFactoryImpl.getInstance(context),
             DcmConfiguration.getInstance(),
             ConfigurationCache.getInstance(),
             MetricReportingUtils.getAvodBuildName(context),
             MetricReportingUtils.getDcmProgramName(context),
             useDefaultMetricsConfiguration);
    }

    @VisibleForTesting
    DcmCleanServiceMetricsCollector(@Nonnull final MetricsFactory metricsFactory,
                                    @Nonnull final DcmConfiguration dcmConfiguration,
                                    @Nonnull final ConfigurationCache configurationCache,
                                    @Nullable final String buildName,
                                    @Nullable final String programName,
                                    final boolean useDefaultMetricsConfiguration) {
        mMetricsFactory = Preconditions.checkNotNull(metricsFactory, "metricsFactory");
        mDcmConfiguration = Preconditions.checkNotNull(dcmConfiguration, "dcmConfiguration");
        mConfigurationCache = Preconditions.checkNotNull(configurationCache, "configurationCache");
        mBuildName = buildName;
        mProgramName = programName;
        mUseDefaultMetricsConfiguration = useDefaultMetricsConfiguration;
    }

    /**
     * Null pivot values are sent as "NoData" so every event carries all five pivots. The event is
     * changed in place and then returned.
     */
    private MetricEvent addPivots(final MetricEvent metricEvent, final String pivotName, final String pivotValue) {
        final String newPivotValue = pivotValue == null ? NO_DATA : pivotValue;
        metricEvent.addString(pivotName, newPivotValue);
        return metricEvent;
    }

    private void addPivotsAndRecord(final MetricEvent metricEvent) {
        addPivotsAndRecord(
                metricEvent,
                MetricPriority.NORMAL
        );
    }

    /**
     * Pivots are read at record time, so updates to the persisted role and VCR pivots apply to the
     * next metric recorded.
     */
    private void addPivotsAndRecord(final MetricEvent metricEvent, final MetricPriority priority) {
        MetricEvent metricEventWithPivots = addPivots(metricEvent, "appVersion", mBuildName);
        metricEventWithPivots = addPivots(metricEventWithPivots, "householdRole", mDcmConfiguration.getRolePivot());
        metricEventWithPivots = addPivots(metricEventWithPivots, "vcrPivot", mDcmConfiguration.getVcrPivot());
        metricEventWithPivots = addPivots(metricEventWithPivots, "programName", mProgramName);
        metricEventWithPivots = addPivots(metricEventWithPivots, "orientationAndSwdp", mConfigurationCache.getPmetPivotString());

        // Every event is recorded on the anonymous channel.
        mMetricsFactory.record(metricEventWithPivots, MetricPriority.lookup(priority), Channel.ANONYMOUS);
    }

    /**
     * Records a counter with the given event name
     * @param eventName
     *          The name of the event to emit metrics for
     * @param counterName
     *          The name of the counter to emit
     * @param emitValue
     *          The value of the counter to emit
     * @param priority
     *          The {@link MetricPriority} of the event
     */
    public void recordCounter(@Nonnull final String eventName,
                              @Nonnull final String counterName,
                              final long emitValue,
                              @Nonnull final MetricPriority priority) {
        Preconditions.checkNotNull(eventName);
        Preconditions.checkNotNull(counterName);

        // With useDefaultMetricsConfiguration true, the default program is always recorded and the
        // server switch is ignored.
        if (mUseDefaultMetricsConfiguration || mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
            final MetricEvent event = mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, eventName);
            event.incrementCounter(counterName, emitValue);
            addPivotsAndRecord(event, priority);
        }

        // This can run in the same call as the block above, so one counter may be emitted twice,
        // once per program name. If both switches are off and the flag is false, nothing is
        // recorded.
        if (!mUseDefaultMetricsConfiguration && mProgramName != null
             && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName())
        {
            // Also record the metric under the alternate program name when that is enabled
            final MetricEvent alternateProgramNameEvent = mMetricsFactory.createMetricEvent(mProgramName, eventName);
            alternateProgramNameEvent.incrementCounter(counterName, emitValue);
            addPivotsAndRecord(alternateProgramNameEvent, priority);
        }
    }

    /**
     * Records a timer with the given event name
     * @param eventName
     *          The name of the event to emit metrics for
     * @param timerName
     *          The name of the timer to emit
     * @param emitValue
     *          The value of the timer to emit
     */
    public void recordTimer(@Nonnull final String eventName,
                            @Nonnull final String timerName,
                            final long emitValue)
    {
        Preconditions.checkNotNull(eventName);
        Preconditions.checkNotNull(timerName);

        // Timers have no priority argument and always record at MetricPriority.NORMAL.
        if (mUseDefaultMetricsConfiguration || mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
            final MetricEvent event = mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, eventName);
            event.addTimer(timerName, emitValue);
            addPivotsAndRecord(event);
        }

        // Same rule as for counters: alternate emission needs the flag to be false, a non-null
        // program name and the server switch on.
        if (!mUseDefaultMetricsConfiguration && mProgramName != null
                && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName())
        {
            // Also record the metric under the alternate program name when that is enabled
            final MetricEvent alternateProgramNameEvent = mMetricsFactory.createMetricEvent(mProgramName, eventName);
            alternateProgramNameEvent.addTimer(timerName, emitValue);
            addPivotsAndRecord(alternateProgramNameEvent);
        }
    }
}
