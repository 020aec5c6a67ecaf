package com.amazon.avod.experiments;

import com.amazon.avod.annotate.OnlyForTesting;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This represents weblab treatments.
 *
 * @deprecated see {@link ExperimentManager}
 */
@Deprecated
public interface Experiment {
    
    @Nonnull
    String getName();
    
    @Nonnull
    State getState();
    
    long getTimeSinceSync(final TimeUnit units);
    
    @Nonnull
    String getTreatment();
    
    /**
     * Only UNSYNCED and RUNNING experiments are sent to syncWeblabs; UNSYNCED and EXPIRED ones are
     * sent to syncClamps.
     */
    public static enum State {
        /** used before the weblab treatment has been fetched at first from the web */
        UNSYNCED,
        
        /** used when the weblab treatment has been properly fetched and cached */
        RUNNING,
        
        /** used when the weblab has already ended */
        EXPIRED,
    }
    
    //CHECKSTYLE:OFF
    @OnlyForTesting
    public static final Experiment TEST_EXPERIMENT = new Experiment() {

        // Fixed values: always UNSYNCED, zero time since sync and treatment "C", matching the
        // default given to the health-check experiment.
        @Override
        @Nonnull
        public String getName() { return "Mock-Name"; }

        @Override
        @Nonnull
        public State getState() { return State.UNSYNCED; }

        @Override
        public String toString() { return this.getName(); }

        @Override
        public long getTimeSinceSync(final TimeUnit units) { return 0; }

        @Override
        @Nonnull
        public String getTreatment() { return "C"; }
    };
    //CHECKSTYLE:ON
}
