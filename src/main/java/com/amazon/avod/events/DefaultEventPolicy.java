package com.amazon.avod.events;

import com.amazon.avod.events.perf.EventManagerProfiler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 *  Default EventPolicy that handles event responses by deleting, retrying or reporting the event.
 */
public class DefaultEventPolicy implements EventPolicy {

    /**
     * Default retry ceiling. A retriable failure is persisted again while the event's retry count
     * is below the ceiling. Once the count reaches it, the event is deleted and reported under the
     * RetryLimit category.
     */
    public static final int NUM_RETRIES = 3;
    private static final String FAILURE_RETRY_LIMIT = "RetryLimit";
    /**
     * Protected so subclasses that override the report methods can still reach the profiler.
     */
    protected final EventManagerProfiler mProfiler;
    private final int mMaxRetries;

    public DefaultEventPolicy() {
        this(NUM_RETRIES);
    }

    public DefaultEventPolicy(final int maxRetries) {
        this(EventManagerProfiler.getInstance(), maxRetries);
    }


    @VisibleForTesting
    DefaultEventPolicy(@Nonnull final EventManagerProfiler profiler, final int maxRetries) {
        mProfiler = Preconditions.checkNotNull(profiler);
        mMaxRetries = maxRetries;
    }


    /**
     * When an event fails after processing or it succeeds and needs removal, use this method to delete the event from DB
     * By default the method tries to delete the event from persistence. Override this to change that behavior.
     *
     * @param event where deletion is triggered
     * @param persistence DB connection
     * @return true if deletion was successful
     */
    protected boolean deleteEvent(final Event event, final EventPersistance persistence) {
        return persistence.deleteEvent(event);
    }

    @Override
    public void onResponse(@Nonnull final EventResponse response,
                           @Nonnull final Event event,
                           @Nonnull final EventPersistance persistence) {
       // A skipped event is neither deleted, persisted nor reported, so it stays in persistence
       // exactly as it was.
       if (response.getResponseCode() == EventResponse.ResponseCode.SKIPPED) {
           return;
       } else if (response.getResponseCode() == EventResponse.ResponseCode.SUCCESS) {
            // SUCCESS!
            deleteEvent(event, persistence);
            // Success is reported even if the delete fails, because the result of deleteEvent is
            // ignored.
            reportSuccess(event, persistence);
        } else if (response.getResponseCode() == EventResponse.ResponseCode.FAILED) {
            // A retriable event under the ceiling gets its count incremented before it is
            // persisted, so the stored copy carries the new count into the next check.
            if (response.getFailureType() == EventResponse.FailureType.RETRIABLE
                    && event.getRetryCount() < mMaxRetries) {
                // re-try later
                event.incrementRetryCount();
                persistEvent(event, persistence);
            } else if (response.getFailureType() == EventResponse.FailureType.RETRIABLE) {
                // retry in progress but number of retries exceeded. So fail the event
                deleteEvent(event, persistence);
                // The retry count reported here is the one that hit the ceiling.
                reportFailure(event, FAILURE_RETRY_LIMIT, persistence);
            } else {
                // non-retriable failure - fail event
                deleteEvent(event, persistence);
                // A non-retriable failure is reported under the category carried by the response,
                // which forFailure never leaves null.
                reportFailure(event, response.getFailureCategory(), persistence);
            }
        } else {
            // some other response code came in
            Preconditions.checkState(false, "Unknown reponse code %s", response.getResponseCode());
        }
    }

    /**
     * Persist the event, e.g. when it failed and will be retried later
     *
     * @param event where this is triggered
     * @param persistence DB connection
     * @return true if persistence was successful
     */
    @Override
    public boolean persistEvent(final Event event, final EventPersistance persistence) {
        return persistence.persistEvent(event);
    }

    protected void reportFailure(final Event event, final String failureCategory, final EventPersistance persistence) {
        this.mProfiler.onEventFailure(event.getType(), failureCategory, event.getRetryCount(), 1);
    }

    protected void reportSuccess(final Event event, final EventPersistance persistence) {
        this.mProfiler.onEventSuccess(event.getType(), event.getRetryCount(), 1);
    }

}
