package com.amazon.avod.identity;

import com.amazon.avod.identity.internal.IdentityChangeEvent;
import com.amazon.avod.identity.internal.PersistenceStore;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Broadcaster for identity change notifications. Forwards events to a Set of listeners.
 */
public class IdentityChangeBroadcaster extends SetListenerProxy<IdentityChangeListener> {
    /**
     * Notify {@link IdentityChangeListener}s of the given event. Meant to be called from {@link Identity}.
     *
     * @param event             {@link IdentityChangeEvent} that has occurred.
     * @param currentIdentiy    {@link HouseholdInfo} for the new primary user.
     * @param userPreferences   {@link PersistenceStore.IdentityPersistenceData} for the new primary user.
     */
    void notifyIdentityChange(@Nonnull final IdentityChangeEvent event,
                                     @Nonnull final HouseholdInfo currentIdentiy,
                                     @Nonnull final PersistenceStore.IdentityPersistenceData userPreferences) {
        // Holding this object's monitor makes concurrent calls notify one at a time, in the order
        // they acquire the lock. The initialization wait below happens inside the lock, so other
        // notifiers block until Identity is ready.
        synchronized (this) {
            Preconditions.checkNotNull(event, "event");
            TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "IdentityChangeBroadcaster:NotifyIdentityChange");

            // Blocks without giving up on interrupts until Identity has finished initializing, so
            // listeners never receive an event before that.
            Identity.getInstance().waitOnInitializationUninterruptibly();

            Set<IdentityChangeListener> listeners = getListeners();
            DLog.logf("Notifying %d identity change listeners of identity change: %s. Listeners: %s", listeners.size(), event.name(), listeners);
            event.notifyIdentityChangeListeners(listeners, currentIdentiy, userPreferences);
            DLog.logf("Notification done.");
            Profiler.endTrace(traceKey);
        }
    }
}
