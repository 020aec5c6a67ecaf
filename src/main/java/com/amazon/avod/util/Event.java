package com.amazon.avod.util;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Event that is triggered when all of the keys bound to it are triggered.
 * <p>
 * Event can be composed to create events which require multiple event triggers.
 * </p>
 *
 * <pre>
 * Event compositeEvent = new Event("myEvent", downstreamEvent);
 * </pre>
 * <p>
 * When a key is bound to a composite event through {@link EventTracker}, it is also bound to each of its
 * downstream events.
 * </p>
 */
public class Event {
    /**
     * Simple interface which is invoked when the event is fully triggered.
     */
    public static interface EventObserver {
        /**
         * Invoked when event is triggered.
         */
        public void onEvent();
    }

    /**
     * Number of keys bound to this Event.  Even if a key is bound to an Event multiple times, this only counts it
     * once.
     */
    private int mNumKeys = 0;

    /**
     * Number of triggers fired on this Event.  If mNumKeys == mNumTriggeredKeys, then this event is said to
     * be triggered.  Even if a key fires more than once, this only counts it once.
     */
    private int mNumTriggeredKeys = 0;

    /**
     * List of downstream Events which are bound together with this event.  This is used for {@link Event} composition.
     */
    private final ImmutableList<Event> mDownstreamEvents;

    /**
     * List of registered observers.
     */
    private final CopyOnWriteArrayList<EventObserver> mObserverList;

    private final String mName;

    /**
     * Construct an Event to be triggered when all keys bound to it are triggered.
     * <p>
     * This event can be used as a normal event or as a composite event if downstreamEvents is populated.
     * @param name            Reference to the event for logging purposes
     * @param downstreamEvents List of events directly caused by this event.
     */
    public Event(@Nonnull final String name, final Event... downstreamEvents) {
        mName = name;
        // An explicit null varargs array becomes an empty list; copying detaches the list from the
        // caller's array.
        mDownstreamEvents = (null == downstreamEvents) ? ImmutableList.<Event>of() : ImmutableList.copyOf(downstreamEvents);
        // Copy-on-write lets observers add or remove themselves inside onEvent: notifyObservers
        // iterates a snapshot.
        mObserverList = new CopyOnWriteArrayList<Event.EventObserver>();
    }

    /**
     * Register an observer to be notified when the event is triggered.
     *
     * @param observer Observer to take actions when the event is triggered.
     */
    public void addObserver(@Nonnull final EventObserver observer) {
        mObserverList.add(observer);
    }

    /**
     * Get the list of downstream Events.  This will never be null, but may be empty.
     *
     * @return List of downstream Events.
     */
    public List<Event> getDownstreamEvents() {
        return mDownstreamEvents;
    }

    /**
     * Increment the number of keys bound to this Event.  This is expected to be a package protected function, only
     * called by the EventTracker.
     */
    void incrementKeys() {
        // The counters are not synchronized. EventTracker calls this only for a key new to this
        // event, so rebinding a key does not raise the count.
        ++mNumKeys;
    }

    /**
     * Increment the number of triggers on this Event.
     */
    void incrementTriggeredKeys() {
        ++mNumTriggeredKeys;
    }

    /**
     * Return true of the Event has been fully triggered, meaning each of its keys has been triggered.
     *
     * @return True if all keys have been triggered, false otherwise.
     */
    boolean isFullyTriggered() {
        // An event with zero keys counts as fully triggered (0 == 0).
        return mNumKeys == mNumTriggeredKeys;
    }

    /**
     * Notify all registered observers.
     */
    public void notifyObservers() {
        // Observers run on the caller's thread in registration order. An exception from one skips
        // the rest.
        for (EventObserver observer : mObserverList) {
            observer.onEvent();
        }
    }

    /**
     * Remove an observer from the list.
     * @param observer  Observer to remove.
     */
    public void removeObserver(@Nonnull final EventObserver observer) {
        mObserverList.remove(observer);
    }

    /**
     * Reset the trigger status.  Keys will not be affected.
     */
    void reset() {
        // The key count is kept, so after reset every bound key must fire again.
        mNumTriggeredKeys = 0;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("name", mName)
            .toString();
    }
}
