package com.amazon.identity.platform.metric;

/**
 * recordTimer and recordCounters each send their own event at once. The other methods add to the
 * recorder's event until flush sends it.
 */
public interface MetricsRecorder {

    /**
     * a one time recording
     */
    public void recordTimer(final String className, final String source, final long duration);

    /**
     * @param className
     * @param source
     * @param counters counter values for batched recording, each value adds 1 to counter data point
     */
    public void recordCounters(final String className, final String source, final String... counters);

    /**
     * Adds a counter to this recorder
     * @param label
     * @param counterDataPointNames
     */
    public void addCounter(final String label, final String... counterDataPointNames);

    void incrementCounterByOne(String counterName);

    public MetricsTimer startTimer(final String label);

    public void flush();

    void incrementCounter(String token, double length);
}
