/*
 * Entry point for reporting clickstream data. Each report notifies the debug listener and takes a
 * requested-sequence number. It then drops the data when clickstream is disabled, or when the
 * device is offline and offline logging is not enabled. Otherwise it builds event data carrying an
 * audit string, records a QA log, queues the event asynchronously on the event manager and records
 * success on the profiler. The two atomic counters are shared across calls on this instance, and
 * the gap between them counts the reports that were skipped.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.api.ClickstreamData;
import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.clickstream.logger.ClickstreamLogger;
import com.amazon.avod.clickstream.logger.ClickstreamProfiler;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * A default implementation for Clickstream logging.
 */
public class ClickstreamEventLogger implements ClickstreamLogger {

    private final NetworkConnectionManager mConnectionManager;
    private final EventManager mEventManager;
    private final ClickstreamConfig mClickstreamConfig;
    private final ClickstreamEventDebugger mEventDebugger;
    private final ClickstreamProfiler mProfiler;
    /**
     * The same for every report from this instance and written into each audit string as appSt.
     */
    private final long mAuditCreateTimeMillis = System.currentTimeMillis();
    /**
     * Advanced on every report call, including skipped ones.
     */
    private final AtomicLong mAuditRequestedSequence = new AtomicLong(0);
    /**
     * Advanced only for reports that reach queueing. If calls 0 to 2 run and call 1 is skipped
     * offline, the third audit reads "seq:2/1".
     */
    private final AtomicLong mAuditReportedSequence = new AtomicLong(0);

    /**
     * Default creator for Clickstream logging.
     */
    public ClickstreamEventLogger() {
        this(NetworkConnectionManager.getInstance(),
                EventManager.getInstance(),
                ClickstreamConfig.getInstance(),
                ClickstreamEventDebugger.getInstance(),
                ClickstreamProfiler.getInstance());
    }

    /**
     * @param connectionManager An instance of {@link NetworkConnectionManager}
     * @param eventManager An instance of {@link EventManager}
     * @param clickstreamConfig An instance of {@link ClickstreamConfig}
     * @param eventDebugger An instance of {@link ClickstreamEventDebugger}
     * @param profiler An instance of {@link ClickstreamProfiler}
     */
    public ClickstreamEventLogger(@Nonnull final NetworkConnectionManager connectionManager,
                                  @Nonnull final EventManager eventManager,
                                  @Nonnull final ClickstreamConfig clickstreamConfig,
                                  @Nonnull final ClickstreamEventDebugger eventDebugger,
                                  @Nonnull final ClickstreamProfiler profiler) {
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
        mEventDebugger = Preconditions.checkNotNull(eventDebugger, "eventDebugger");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
    }

    /**
     * Produces, for example, "appSt:1000;seq:5/3": the creation time, then the requested and
     * reported sequence numbers.
     */
    private String createAuditData(final long auditRequestedSequence, final long auditReportedSequence) {
        return "appSt:"
                        + mAuditCreateTimeMillis
                        + ";seq:"
                        + auditRequestedSequence
                        + "/"
                        + auditReportedSequence;
    }

    @Override
    public void report(final ClickstreamData data) {
        // Notified before the enablement checks, so a debug listener also sees data that is later
        // skipped.
        final ClickstreamEventDebugger.ClickstreamEventListener eventListener = mEventDebugger.getListener();
        if (eventListener != null) {
            eventListener.onEvent(data);
        }

        // Taken before the checks so that skipped calls still consume a number and show up as a
        // gap in the audit.
        final long auditRequestedSequence = mAuditRequestedSequence.getAndIncrement();

        if (!mClickstreamConfig.isEnabled()) {
            mProfiler.onLoggerSkipNotEnabled();
            DLog.devf("Skipping (disabled) %s", data);
            return;
        }

        // The connectivity test applies only when offline logging is disabled; otherwise data is
        // queued without a connection.
        if (!mClickstreamConfig.isEnabledOffline() && !mConnectionManager.hasDataConnection()) {
            mProfiler.onLoggerSkipOffline();
            DLog.devf("Skipping (offline) %s", data);
            return;
        }

        // The reported counter advances only here, after both checks have passed.
        final EventData clickstreamEventData = ClickstreamEventFactory.createEventData(data,
                createAuditData(auditRequestedSequence, mAuditReportedSequence.getAndIncrement()));
        // The QA record holds the full body, including the appended audit string.
        QALog.newQALog(QALog.QAEvent.CLICKSTREAM_EVENT).addMetric(QALog.QAMetric.DATA, clickstreamEventData.getBody()).send();
        // Success is counted once the event is queued, not once it is sent.
        mEventManager.queueEventAsync(clickstreamEventData);
        mProfiler.onLoggerSuccess();
        DLog.devf("Reporting Clickstream Data: %s", data);
    }
}
