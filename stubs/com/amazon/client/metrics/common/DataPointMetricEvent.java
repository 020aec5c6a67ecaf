// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.common;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metric event of the stand-in: keeps its data points in insertion order. A concurrent event
 * may be changed from several threads.
 */
public class DataPointMetricEvent implements MetricEvent, com.amazon.client.metrics.MetricEvent,
        com.amazon.client.metrics.thirdparty.MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final boolean mConcurrent;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();
    private final Map<String, Double> mTimers = new LinkedHashMap<>();
    private final Map<String, String> mStrings = new LinkedHashMap<>();
    private final Map<String, Long> mRunningTimers = new LinkedHashMap<>();

    public DataPointMetricEvent(final String program, final String source, final boolean concurrent) {
        mProgram = program;
        mSource = source;
        mConcurrent = concurrent;
    }

    @Override
    public String getProgram() {
        return mProgram;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    public boolean isConcurrent() {
        return mConcurrent;
    }

    @Override
    public synchronized void addCounter(final String name, final double value) {
        mCounters.put(name, value);
    }

    @Override
    public synchronized void incrementCounter(final String name, final double delta) {
        final Double current = mCounters.get(name);
        mCounters.put(name, (current == null ? 0.0 : current) + delta);
    }

    @Override
    public synchronized void addTimer(final String name, final double millis) {
        mTimers.put(name, millis);
    }

    @Override
    public synchronized void removeTimer(final String name) {
        mTimers.remove(name);
        mRunningTimers.remove(name);
    }

    @Override
    public synchronized void startTimer(final String name) {
        mRunningTimers.put(name, SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized void stopTimer(final String name) {
        final Long start = mRunningTimers.remove(name);
        if (start != null) {
            mTimers.put(name, (double) (SystemClock.elapsedRealtime() - start));
        }
    }

    @Override
    public synchronized void addString(final String name, final String value) {
        mStrings.put(name, value);
    }

    @Override
    public synchronized void clear() {
        mCounters.clear();
        mTimers.clear();
        mStrings.clear();
        mRunningTimers.clear();
    }

    @Override
    public synchronized boolean isEmpty() {
        return mCounters.isEmpty() && mTimers.isEmpty() && mStrings.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return String.format("%s/%s counters=%s timers=%s strings=%s", mProgram, mSource, mCounters, mTimers, mStrings);
    }
}
