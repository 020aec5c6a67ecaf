package com.amazon.avod.util;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tracks events bound to specific keys.  Each event will only be flagged as triggered if each of its keys has been
 * triggered. Any event can be composed into another event allowing compound events to propagate to downstream listeners.
 */
public final class EventTracker {
    /**
     * Each key represents a unique element by which an event can be triggered.  Events are composite entities of
     * zero or more keys.
     */
    private final Map<Event, Map<String, Boolean>> mEvents;

    /**
     * Constructor.
     */
    public EventTracker() {
        // Event does not override equals or hashCode, so events are keyed by identity. Each value
        // maps a key to whether it has fired.
        mEvents = Maps.newHashMap();
    }

    /**
     * Helper function for {@link #bind(String, Event)} and applies the binding on a non-recursive basis (e.g., Composite Events are listed as keys directly).
     * @param key   Key to be used to trigger the event
     * @param event Event to be triggered.
     */
    private void innerBind(final String key, final Event event) {
        if (!mEvents.containsKey(event)) {
            mEvents.put(event, Maps.<String, Boolean>newHashMap());
        }

        final Map<String, Boolean> keys = mEvents.get(event);
        // A duplicate binding only logs, so the event counts each key once.
        if (keys.containsKey(key)) {
            DLog.warnf("%s already bound to %s", key, event);
        } else {
            keys.put(key, false);
            event.incrementKeys();
        }
    }

    /**
     * Helper function for {@link #trigger(String)} which records the trigger of a key on a single event.
     *
     * @param key   Key to be triggered.
     * @param event Event to track.
     */
    private void innerTrigger(final String key, final Event event) {
        if (!mEvents.containsKey(event)) {
            DLog.warnf("%s wasn't bound prior to trigger attempt (not recording)", event);
        } else {
            final Map<String, Boolean> keys = mEvents.get(event);
            if (keys.containsKey(key)) {
                // A key that already fired is ignored, so repeated triggers neither double count
                // nor re-notify.
                if (!keys.get(key).equals(true)) {
                    keys.put(key, true);
                    event.incrementTriggeredKeys();

                    // Observers run on the trigger that completes the last key. They run inside
                    // the iteration in trigger, so binding a new event from onEvent changes
                    // mEvents mid-iteration.
                    if (event.isFullyTriggered()) {
                        event.notifyObservers();
                    }
                }
            }
        }
    }

    /**
     * Bind event to key.  If the key already exists, then that entry is ignored.  Bindings are always idempotent (e.g., no matter
     * how many times you bind a key to an event, if the key is triggered, the event will be flagged as triggered.)
     * <p>
     * The Event passed in also will create bindings to any of its downstream events.
     * <p>
     * If an event was already bound prior to issuing the same call, a warning message is output to the log.
     * @param key   Key to be used to trigger the event
     * @param event Event to be triggered.
     */
    public void bind(@Nonnull final String key, @Nonnull final Event event) {
        innerBind(key, event);

        // Bind event to any downstream event triggers.
        for (Event ev : event.getDownstreamEvents()) {
            // Binds only direct downstream events. Their own downstream events are not followed.
            innerBind(key, ev);
        }
    }

    /**
     * Reset the trigger status of all events bound in tracker.
     */
    public void reset() {
        // Clears both the event counter and every key flag so the two stay in step; bindings
        // remain.
        for (Map.Entry<Event, Map<String, Boolean>> event : mEvents.entrySet()) {
            event.getKey().reset();

            final Map<String, Boolean> keys = event.getValue();
            for (String key : keys.keySet()) {
                // Overwriting an existing key is not a structural change to the HashMap, so
                // updating it during keySet iteration is allowed.
                keys.put(key, false);
            }
        }
    }

    /**
     * Notify {@link EventTracker} that a key has been triggered.  If this key has been bound to an event, it will be triggered.
     * <p>
     * Triggers of keys that are not bound yet are not recorded.
     *<p>
     *E.g.:
     *<pre>
     *EventTracker t = new EventTracker();
     *t.trigger("A");
     *t.bind("A", anEvent);
     *t.trigger("A");
     *</pre>
     *In the example, anEvent is triggered once even though there are two calls to trigger.  The first call is ignored because
     *anEvent was not bound to the tracker.
     *<p>
     * @param key  Key to trigger
     */
    public void trigger(final String key) {
        // A key bound to nothing is a no-op. Every bound event is visited, so cost grows with the
        // number of events.
        for (Event triggeredEvent : mEvents.keySet()) {
            innerTrigger(key, triggeredEvent);
        }
    }
}
