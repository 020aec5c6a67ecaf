/*
 * Filters QoS metrics and queues the rest on an EventManager. send drops blacklisted event names,
 * and drops every event when running as the SDK player with the drop flag set. Otherwise it stamps
 * the event name on the builder, builds the metrics and wraps them with their JSON in a
 * MediumLow-priority BaseEventData. The event type is QOS_IMMEDIATE for names in the immediate set
 * and QOS for all others.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.metrics.Metrics;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the base class that takes metrics objects and formats and sends them using {@link EventManager}.
 */
public class QoSMetricEventSender {
    private final EventManager mEventManager;
    private final Set<String> mEventBlacklist;
    private final Set<String> mImmediateEvents;
    private final boolean mShouldDropQoSEventsForSdkPlayer;
    private final boolean mIsSdkPlayer;

    public QoSMetricEventSender(final @Nonnull EventManager eventManager,
                                final @Nonnull QoSConfig qosConfig) {
        // Config values and the SDK-player flag are read once here and stay fixed for this
        // sender's lifetime.
        this(
                eventManager,
                qosConfig.getBlacklistedGenericEvents(),
                qosConfig.getImmediateUploadEvents(),
                qosConfig.shouldDropQoSEventsForSdkPlayer(),
                MediaSystemSharedDependencies.getInstance().isSDKPlayer()
        );
    }

    @VisibleForTesting
    QoSMetricEventSender(final EventManager eventManager,
                         final Set<String> eventBlacklist,
                         final Set<String> immediateEvents,
                         final boolean shouldDropQoSEventsForSdkPlayer,
                         final boolean isSdkPlayer) {
        mEventManager = eventManager;
        mEventBlacklist = eventBlacklist;
        mImmediateEvents = immediateEvents;
        mShouldDropQoSEventsForSdkPlayer = shouldDropQoSEventsForSdkPlayer;
        mIsSdkPlayer = isSdkPlayer;
    }

    public void send(@Nonnull final String eventName,
                     @Nullable final String applicationSessionId,
                     @Nonnull final MetricsBuilder metricsBuilder) {
        Preconditions.checkNotNull(eventName);
        Preconditions.checkNotNull(metricsBuilder);

        // The blacklist is checked first and drops the event without logging.
        if (mEventBlacklist.contains(eventName)) {
            return;
        } else if (mIsSdkPlayer && mShouldDropQoSEventsForSdkPlayer) {
            DLog.devf("Dropping QoS event of type %s", eventName);
            return;
        }

        // The event name is written into the caller's builder before build, so the built metrics
        // carry it as their event type.
        final Metrics metrics = metricsBuilder.eventType(eventName).build();
        final EventType eventType = mImmediateEvents.contains(eventName) ? EventType.QOS_IMMEDIATE : EventType.QOS;
        final BaseEventData eventData = new BaseEventData(eventType,
                metrics.getEventType(), applicationSessionId, EventPriority.MediumLow, metrics.getTitleId(), metrics.getJsonString());

        DLog.devf("Queuing QoS event %s", eventData);
        // Queued asynchronously; this returns before the event is processed.
        mEventManager.queueEventAsync(eventData);
    }
}
