package com.amazon.bolthttp.policy;

import com.amazon.bolthttp.Request;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the retry, backoff and timeout policies know about the attempts made so far, and a place
 * for their own state.
 */
public interface AttemptContext {
    /**
     * @return the number of attempts started so far; 0 before the first
     */
    int getAttemptCount();

    /**
     * @return the failure of the most recent failed attempt, or null if none failed
     */
    @Nullable
    Exception getLastException();

    /**
     * @return the policy state stored under the namespace and key, or null if absent or not of valueClass
     */
    @Nullable
    <T> T getPolicyState(@Nonnull Class<?> namespace, @Nonnull String key, @Nonnull Class<T> valueClass);

    <T> void setPolicyState(@Nonnull Class<?> namespace, @Nonnull String key, @Nullable T value);

    /**
     * @return the request attempted
     */
    Request<?> getRequest();

    /**
     * @return milliseconds since the context was created
     */
    long getTotalElapsedTime();

    void onAttemptFailure(@Nonnull Exception exception);

    void onStartNextAttempt();
}
