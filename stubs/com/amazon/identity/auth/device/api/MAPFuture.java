// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.MAPFuture (no registry serves it).
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending result of a sign-in client call; an error result is thrown as
 * {@link MAPCallbackErrorException}.
 */
public interface MAPFuture<T> extends Future<T> {
    @Override
    T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException;

    @Override
    T get(long timeout, TimeUnit unit)
            throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException;
}
