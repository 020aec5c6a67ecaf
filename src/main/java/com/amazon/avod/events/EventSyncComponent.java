/*
 * Hooks event delivery into the sync framework: a sync on any of the five listed triggers runs one
 * pass of the EventManager. The public no-argument constructor uses the shared EventManager
 * instance, while the package-private one accepts any manager so tests can supply their own.
 */
package com.amazon.avod.events;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * An instance of {@link SyncComponent} that will process all pending persisted events.
 */
public class EventSyncComponent extends SyncComponent {
    public static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(
            SyncTrigger.PERIODIC_SYNC,
            SyncTrigger.ALL,
            SyncTrigger.EVENTS,
            SyncTrigger.GLOBAL_SYNC,
            SyncTrigger.STARTUP
        );
    private final EventManager mEventManager;

    @SuppressWarnings("unused")
    public EventSyncComponent() {
        this(EventManager.getInstance());
    }

    /**
     * N.B. Used to facilitate testing, don't use this constructor directly.
     */
    @VisibleForTesting
    EventSyncComponent(final EventManager eventManager) {
        // Registers the five triggers with an active-users-only policy and high priority.
        super("EventSyncComponent", SyncComponent.SyncPolicy.ACTIVE_USERS_ONLY, SyncComponent.SyncPriority.HIGH, TRIGGERS);
        mEventManager = eventManager;
    }

    @Nonnull
    @Override
    public SyncComponent.DeviceScreenPolicy getDeviceScreenPolicy() {
        return SyncComponent.DeviceScreenPolicy.ALWAYS;
    }

    @Override
    public void performSync( final SyncTrigger trigger ) {
        // The trigger is ignored, so every trigger runs the same event pass.
        mEventManager.run();
    }
}
