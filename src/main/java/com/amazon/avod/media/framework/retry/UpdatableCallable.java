package com.amazon.avod.media.framework.retry;

/**
 * A call that takes a parameter, which may change between the tries of an
 * {@link UpdatableRetriableCall}.
 *
 * @param <T> the return type of the call
 * @param <P> the parameter type of the call
 */
public interface UpdatableCallable<T, P> {
    T call(P param) throws Exception;
}
