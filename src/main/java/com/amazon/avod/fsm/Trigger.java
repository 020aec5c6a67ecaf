package com.amazon.avod.fsm;

import javax.annotation.Nonnull;

/**
 * An event fed to a state machine; the machine picks the transition by the trigger's type.
 *
 * @param <T> the type of trigger types (usually an enum)
 */
public interface Trigger<T> {
    /**
     * @return the type of this trigger, which selects the transition
     */
    @Nonnull
    T getType();
}
