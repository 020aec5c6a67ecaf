package com.amazon.avod.connectivity;

import com.amazon.avod.util.BackoffPolicy;
import com.google.common.base.MoreObjects;

import java.util.Locale;

/**
 * BackoffPolicy that grows exponentially.
 */
public class ExponentialBackoff implements BackoffPolicy {

    private final long mMinBackoffMillis;
    private final long mMaxBackoffMillis;
    private final float mBackoffGrowthFactor;

    private long mNextBackoffMillis;

    /**
     * Constructs an exponentially increasing timeout policy.
     *
     * @param minBackoffMillis the minimum amount of milliseconds to wait in between pings
     * @param maxBackoffMillis the maximum amount of milliseconds to wait in between pings
     * @param growthFactor the factor by which to grow the backoff after each invocation of backoff()
     */
    public ExponentialBackoff(final long minBackoffMillis, final long maxBackoffMillis, final
    float growthFactor) {
        // Negative bounds clamp to 0. A minimum above the maximum is not corrected, so the first
        // delay is the minimum and every later one is the maximum.
        mMinBackoffMillis = Math.max(minBackoffMillis, 0);
        mMaxBackoffMillis = Math.max(maxBackoffMillis, 0);
        // The growth factor needs to be at least 1, to prevent the delays from decreasing
        // over time.
        mBackoffGrowthFactor = Math.max(growthFactor, 1);

        mNextBackoffMillis = mMinBackoffMillis;
    }

    @Override
    public void backoff() throws InterruptedException {
        Thread.sleep(nextBackoffMillis());
    }

    @Override
    public long nextBackoffMillis() {
        // Returns the current delay, then advances it. With min 10, max 30000 and factor 2 the
        // delays are 10, 20, 40 … 20480, then 30000 from then on.
        final long nextBackoff = mNextBackoffMillis;

        // The cast truncates toward zero. A minimum of 0 keeps every delay at 0.
        mNextBackoffMillis =
                Math.min((long) (mNextBackoffMillis * mBackoffGrowthFactor), mMaxBackoffMillis);

        return nextBackoff;
    }

    @Override
    public void reset() {
        mNextBackoffMillis = mMinBackoffMillis;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("nextSleep", String.format(Locale.US, "%dms", mNextBackoffMillis))
                .toString();
    }
}
