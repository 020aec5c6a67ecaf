package com.amazon.identity.platform.metric.csm;

/**
 * Holds the process's {@link MAPCSMTransitionFactory}.
 */
public final class MAPCSMTransitionFactoryProvider {
    private static final MAPCSMTransitionFactoryProvider INSTANCE = new MAPCSMTransitionFactoryProvider();

    private volatile MAPCSMTransitionFactory mFactory = new MAPCSMTransitionFactory();

    private MAPCSMTransitionFactoryProvider() {
    }

    public static MAPCSMTransitionFactoryProvider getInstance() {
        return INSTANCE;
    }

    public MAPCSMTransitionFactory getMAPCSMTransitionFactory() {
        return mFactory;
    }

    /** Replaces the factory, e.g. with one of a host application. */
    public void setMAPCSMTransitionFactory(final MAPCSMTransitionFactory factory) {
        mFactory = factory;
    }
}
