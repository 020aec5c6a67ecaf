package com.amazon.avod.experiments;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Deprecated in favor of mobile weblabs.
 *
 * {@link Experiment} implementation that maps to the Null Object for an {@link Experiment}.
 */
@Deprecated
public class NullExperiment implements Experiment {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getName() {
        return "Null";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public State getState() {
        // Null object: always UNSYNCED, with zero time since sync and treatment "C", so callers
        // behave as control.
        return State.UNSYNCED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeSinceSync(final TimeUnit inUnits) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getTreatment() {
        return "C";
    }

}
