package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Response;

import javax.annotation.Nonnull;

/**
 * Receives the {@link Response} of a request once it completes, successfully or not.
 *
 * @param <T> Request/Response type.
 */
public interface ResponseHandler<T> {
    void handleResponse(@Nonnull Response<T> response);
}
