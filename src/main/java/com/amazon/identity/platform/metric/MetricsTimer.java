package com.amazon.identity.platform.metric;

/**
 * Times one operation under a name: {@link #start()}, then {@link #stop()} records the time taken.
 */
public abstract class MetricsTimer {
    private final String mName;

    protected MetricsTimer(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public abstract void start();

    /** Records the time since {@link #start()}; a timer that was not started records nothing. */
    public abstract void stop();

    /**
     * A timer that records nothing, for when metrics are off.
     */
    public static class NoOpTimer extends MetricsTimer {
        public NoOpTimer(final String name) {
            super(name);
        }

        @Override
        public void start() {
            // Metrics are off: nothing to time.
        }

        @Override
        public void stop() {
            // Metrics are off: nothing to record.
        }
    }
}
