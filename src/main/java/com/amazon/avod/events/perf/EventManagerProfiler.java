/*
 * Records event manager outcomes as counters in one shared DelayedCountersTracker and logs each
 * increment. Queue results are filed under a "Queued" key per event type, and processing results
 * under a "Processed" key per type. Each key carries a list of counter types such as Success,
 * Failure and the attempt number. Counts build up in the tracker until submit passes them on.
 */
package com.amazon.avod.events.perf;

import com.amazon.avod.events.EventType;
import com.amazon.avod.perf.DelayedCountersTracker;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public class EventManagerProfiler {

    private static final String PREFIX = "EventManager-";
    private static final String PROCESSED_EVENT_PREFIX = PREFIX + "Processed-";
    private static final String QUEUED_EVENT_PREFIX = PREFIX + "Queued-";
    private static final String FAILURE_ATTEMPT_PREFIX = "FailureAttempt-";
    private static final String SUCCESS_ATTEMPT_PREFIX = "SuccessAttempt-";
    private static final String SUCCESS = "Success";
    private static final String FAILURE = "Failure";

    /**
     * Lists with a single element, reused for every queue result instead of building new ones.
     */
    private static final ImmutableList<String> SUCCESS_TYPES = ImmutableList.of(SUCCESS);
    private static final ImmutableList<String> FAILURE_TYPES = ImmutableList.of(FAILURE);

    private static final String DB_READ = PREFIX + "DbRead";
    private static final String DB_WRITE = PREFIX + "DbWrite";

    private final DelayedCountersTracker mTracker;

    private EventManagerProfiler() {
        mTracker = new DelayedCountersTracker();
    }

    @Nonnull
    public static EventManagerProfiler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Chooses the Success list for true and the Failure list for false.
     */
    private static ImmutableList<String> getResultCounterTypes(final boolean result) {
        return result ? SUCCESS_TYPES : FAILURE_TYPES;
    }

    /**
     * Hands the key, types and count to the tracker, then logs the key and types at warn level or
     * at dev level.
     */
    private void incrementAndLog(@Nonnull final String counterKey,
                                 @Nonnull final ImmutableList<String> counterTypes,
                                 final int count,
                                 final boolean logAsWarn) {
        mTracker.incrementCounter(counterKey, counterTypes, count);
        if (logAsWarn) {
            DLog.warnf("%s %s", counterKey, counterTypes);
        } else {
            DLog.devf("%s %s", counterKey, counterTypes);
        }
    }

    public void onEventFailure(@Nonnull final EventType type, @Nonnull final String name, final int attemptNumber, final int numberOfEvents) {
        // For type X, name "foo", attempt 2 and 3 events, key "EventManager-Processed-X" is raised
        // by 3 under Failure, Failure-foo and FailureAttempt-2. Failures are always logged as
        // warnings.
        incrementAndLog(PROCESSED_EVENT_PREFIX + type.name(),
                ImmutableList.of(FAILURE, FAILURE + "-" + name, FAILURE_ATTEMPT_PREFIX + String.valueOf(attemptNumber)),
                numberOfEvents,
                true);
    }

    public void onEventQueued(@Nonnull final EventType type, final boolean succeeded) {
        // Counts one event; only a failed queue attempt is logged as a warning.
        incrementAndLog(QUEUED_EVENT_PREFIX + type.name(),
                getResultCounterTypes(succeeded),
                1,
                succeeded == false);
    }

    public void onEventSuccess(@Nonnull final EventType type, final int attemptNumber, final int numberOfEvents) {
        // Success is recorded under Success and SuccessAttempt-N with no name entry, and logged at
        // dev level.
        incrementAndLog(PROCESSED_EVENT_PREFIX + type.name(),
                ImmutableList.of(SUCCESS, SUCCESS_ATTEMPT_PREFIX + String.valueOf(attemptNumber)),
                numberOfEvents,
                false);
    }

    public void submit() {
        mTracker.submit();
    }

    /**
     * Holder class: the instance is created when getInstance first loads this class, and the JVM
     * runs class initialization only once.
     */
    private static class Holder {
        private static EventManagerProfiler INSTANCE = new EventManagerProfiler();
    }
}
