/*
 * Keeps the bookkeeping that attempt contexts share: a count of started attempts, the most recent
 * failure, the time since construction, and a key/value store for policies. Policies scope their
 * entries by a namespace class, so the same key under two namespaces does not collide. The
 * subclass supplies the clock.
 */
package com.amazon.bolthttp.policy;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Simple base class implementation providing all the attempt tracking that the
 * default policies need.
 */
public abstract class BaseAttemptContext implements AttemptContext {
    private final Map<Class<?>, Map<String, Object>> mPolicyState = new HashMap<>();
    private final long mStartTimeMillis;

    private int mAttemptCount = 0;
    private Exception mLastException = null;

    BaseAttemptContext() {
        // The abstract clock is called during base construction, before any subclass field is
        // assigned. A subclass's getTimeMillis must therefore not rely on its own instance fields.
        mStartTimeMillis = getTimeMillis();
    }

    @Override
    public int getAttemptCount() {
        return mAttemptCount;
    }

    @Override
    public Exception getLastException() {
        return mLastException;
    }

    @Override
    public <T> T getPolicyState(@Nonnull final Class<?> namespace,
                                @Nonnull final String key,
                                @Nonnull final Class<T> valueClass) {
        Preconditions.checkNotNull(namespace, "namespace");
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(valueClass, "valueClass");

        T value = null;

        // Returns null when the namespace or key is absent, when null was stored, or when the
        // stored value is not a valueClass instance. For example, asking for Long.class where an
        // Integer was stored gives null, not an exception.
        if (mPolicyState.containsKey(namespace)) {
            final Object obj = mPolicyState.get(namespace).get(key);

            if (valueClass.isInstance(obj)) {
                value = valueClass.cast(obj);
            }
        }

        return value;
    }

    /**
     * @return Current time in milliseconds
     */
    protected abstract long getTimeMillis();

    @Override
    public long getTotalElapsedTime() {
        return getTimeMillis() - mStartTimeMillis;
    }

    @Override
    public void onAttemptFailure(@Nonnull final Exception exception) {
        // Only the latest failure is kept; each call overwrites the previous one.
        mLastException = Preconditions.checkNotNull(exception, "exception");
    }

    @Override
    public void onStartNextAttempt() {
        mAttemptCount++;
    }

    @Override
    public <T> void setPolicyState(@Nonnull final Class<?> namespace,
                                   @Nonnull final String key,
                                   @Nullable final T value) {
        Preconditions.checkNotNull(namespace, "namespace");
        Preconditions.checkNotNull(key, "key");

        // Inner maps are created on first write, and null values are stored as given.
        if (!mPolicyState.containsKey(namespace)) {
            mPolicyState.put(namespace, new HashMap<String, Object>());
        }

        mPolicyState.get(namespace).put(key, value);
    }
}
