/*
 * Keeps one DelayedCounter for each distinct pair of name and type list, creating it on the first
 * increment, and on submit asks each counter to report and clear its own total. The map lock
 * covers only lookup, creation and the snapshot of counters; increments and reports run outside it
 * and rely on each counter's atomic count. Counters are never removed from the map, so every pair
 * once seen stays tracked and is checked on each submit.
 */
package com.amazon.avod.perf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class DelayedCountersTracker {
    private static final CounterFactory COUNTER_FACTORY = new CounterFactory();

    @GuardedBy("mMap")
    private final Map<CounterKey, DelayedCounter> mMap = Maps.newHashMap();

    private final CounterFactory mCounterFactory;
    
    public DelayedCountersTracker() {
        this(COUNTER_FACTORY);
    }

    DelayedCountersTracker(@Nonnull final CounterFactory counterFactory) {
        mCounterFactory = counterFactory;
    }

    @Nonnull
    private DelayedCounter getCounter(final String counterName, final ImmutableList<String> typeList) {
        // Lookup and insert happen under one lock, so two threads incrementing a new pair get the
        // same counter, and neither counter is overwritten with its increments lost.
        synchronized (mMap) {
            final CounterKey counterKey = new CounterKey(counterName, typeList);
            DelayedCounter delayedCounter = mMap.get(counterKey);
            if (delayedCounter == null) {
                delayedCounter = mCounterFactory.create(counterName, typeList);
                mMap.put(counterKey, delayedCounter);
            }
            return delayedCounter;
        }
    }

    public void incrementCounter(@Nonnull final String counterName, @Nonnull final ImmutableList<String> typeList) {
        incrementCounter(counterName, typeList, 1);
    }

    public void incrementCounter(@Nonnull final String counterName, @Nonnull final ImmutableList<String> typeList, final long value) {
        final DelayedCounter delayedCounter = getCounter(counterName, typeList);
        delayedCounter.increment(value);
    }

    public void submit() {
        final List<DelayedCounter> counters;
        synchronized (mMap) {
            // Copies the counters under the lock, then submits outside it, so reporting does not
            // hold up increments that are waiting on the map lock.
            counters = Lists.newArrayList(mMap.values());
        }

        for (final DelayedCounter counter : counters) {
            counter.submit();
        }
    }

    @ThreadSafe
    @VisibleForTesting
    static class CounterFactory {
        /**
         * Creates counters with the shared default reporter; a different factory can be passed
         * through the package-level constructor.
         */
        public DelayedCounter create(final String counterName, final ImmutableList<String> typeList) {
            return new DelayedCounter(counterName, typeList);
        }
    }

    /**
     * Equality uses the name and the type list's contents in order, so the same name with types in
     * another order gets a separate counter.
     */
    private static class CounterKey {
        private final String mCounterName;
        private final ImmutableList<String> mTypeList;

        public CounterKey(@Nonnull final String counterName,
                @Nonnull final ImmutableList<String> typeList) {
            mCounterName = counterName;
            mTypeList = typeList;
        }

        @Override
        public boolean equals(final Object obj) {
            if (! (obj instanceof CounterKey)) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            final CounterKey rhs = (CounterKey) obj;
            return Objects.equal(mCounterName, rhs.mCounterName) && Objects.equal(mTypeList, rhs.mTypeList);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mCounterName, mTypeList);
        }
    }
}
