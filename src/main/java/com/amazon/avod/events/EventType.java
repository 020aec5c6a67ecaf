package com.amazon.avod.events;

/**
 * Categories of events. Used to determine the correct policy management
 * specific to a given type of event.
 */
public enum EventType {
    /**
     * Performance and error type events.
     */
    QOS,

    /**
     * Performance and error type events, batched.
     */
    QOS_BATCHED,

    /**
     * Performance and error type events to be sent immediately.
     */
    QOS_IMMEDIATE,

    /**
     * Crash reports.
     */
    CRASH,

    /**
     * Licensing event reporting.
     */
    Licensing,

    /**
     * Bookmark events.
     */
    BOOKMARK,

    /**
     * Report mainly network related failures in an aggregated format.
     */
    CLSM,

    /**
     * Report mainly network related failures in a batched aggregated format
     */
    CLSM_BATCH,

    /**
     * Ready Now suggestion report.
     */
    READY_NOW_SUGGESTION,

    /**
     * Insights event type.
     */
    INSIGHTS,

    /**
     * Insights event type, batched.
     */
    INSIGHTS_BATCH,

    /**
     * Used when the event type name is not known.
     */
    DEPRECATED;



    /**
     * Matches the name exactly and case-sensitively, so "qos" or "LICENSING" give DEPRECATED. Any
     * unknown name yields DEPRECATED instead of throwing. A null name still throws
     * NullPointerException from valueOf, which is not caught here.
     */
    public static EventType fromName(final String name) {
        final EventType eventType;
        try {
            eventType = EventType.valueOf(name);
        } catch (final IllegalArgumentException e) {
            return DEPRECATED;
        }
        return eventType;
    }
}
