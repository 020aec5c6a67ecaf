package com.amazon.avod.events;

/**
 * The record of one event as it is queued, stored and processed: its identity, type, payload and
 * processing state.
 */
public interface EventData {
    /**
     * @return milliseconds since the event was created
     */
    long getAgeMillis();

    String getBody();

    /**
     * @return the id of the stored row, or -1 while the event is not stored
     */
    long getId();

    String getName();

    EventPriority getPriority();

    int getRetryCount();

    String getSessionId();

    String getTag();

    long getTimestampMillis();

    EventType getType();

    void incrementRetryCount();

    boolean isProcessed();

    void setBody(String body);

    void setId(long eventId);

    void setProcessed();

    void setTag(String tag);
}
