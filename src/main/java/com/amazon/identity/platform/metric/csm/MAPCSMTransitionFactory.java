package com.amazon.identity.platform.metric.csm;

/**
 * Starts {@link MAPCSMTransition}s.
 */
public class MAPCSMTransitionFactory {

    /** @return a transition that starts now */
    public MAPCSMTransition getMAPCSMTransitionFactory() {
        return new MAPCSMTransition(System.currentTimeMillis());
    }

    /** @return a transition that started at the given click time (ms since epoch) */
    public MAPCSMTransition getMAPCSMTransitionFactory(final long startClickTimeEpochMillis) {
        return new MAPCSMTransition(startClickTimeEpochMillis);
    }
}
