package com.amazon.avod.playback;

import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for {@link PlaybackEventReporter}s. A reporter made with a metrics context and an event sender sends
 * builders itself; one that wraps another reporter is made without them and delegates.
 */
public abstract class PlaybackEventReporterBase implements PlaybackEventReporter {
    /**
     * Null for reporters that delegate to another reporter.
     */
    @Nullable
    protected final QosCommonMetricsContext mCommonMetricsContext;
    @Nullable
    protected final QoSMetricEventSender mQoSMetricEventSender;

    protected PlaybackEventReporterBase() {
        mCommonMetricsContext = null;
        mQoSMetricEventSender = null;
    }

    protected PlaybackEventReporterBase(@Nonnull final QosCommonMetricsContext commonMetricsContext,
                                        @Nonnull final QoSMetricEventSender eventSender) {
        mCommonMetricsContext = Preconditions.checkNotNull(commonMetricsContext, "commonMetricsContext");
        mQoSMetricEventSender = Preconditions.checkNotNull(eventSender, "eventSender");
    }

    /**
     * Sends the builder under the event type it holds. Reporters made without a sender override this.
     */
    @Override
    public void reportMetric(@Nonnull final MetricsBuilder builder) {
        Preconditions.checkNotNull(builder, "builder");
        Preconditions.checkState(mQoSMetricEventSender != null && mCommonMetricsContext != null,
                "%s has no event sender", getClass().getSimpleName());
        Preconditions.checkNotNull(builder.eventType, "builder.eventType");
        mQoSMetricEventSender.send(builder.eventType, mCommonMetricsContext.getApplicationSessionId(), builder);
    }
}
