/*
 * Holds one shared instance for each standard trigger that carries no data, so callers fire them
 * without creating objects. SEEK and ERROR have no constant here; SeekTrigger and ErrorTrigger
 * carry their target and error code.
 */
package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;

/**
 * The standard triggers that carry nothing but their type.
 */
public final class PlayerTriggers {
    public static final Trigger<PlayerTriggerType> PREPARED =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.PREPARED);
    public static final Trigger<PlayerTriggerType> PLAY =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.PLAY);
    public static final Trigger<PlayerTriggerType> PAUSE =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.PAUSE);
    public static final Trigger<PlayerTriggerType> COMPLETED =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.COMPLETED);
    public static final Trigger<PlayerTriggerType> SHUTDOWN =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.SHUTDOWN);

    /**
     * Private, so the class is never instantiated and serves only as a holder of constants.
     */
    private PlayerTriggers() {
    }
}
