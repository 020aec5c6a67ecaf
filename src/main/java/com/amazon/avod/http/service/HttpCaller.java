package com.amazon.avod.http.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.bolthttp.BoltException;

import javax.annotation.Nullable;

/**
 * Executes a {@link HttpServiceClientRequest} against one service endpoint and parses the response.
 *
 * @param <T> the parsed type returned from this caller
 */
public interface HttpCaller<T> {
    /**
     * The result of one execution: the parsed response.
     *
     * @param <T> the parsed type
     */
    final class ExecutionResponse<T> {
        private final T mParsedResponse;

        public ExecutionResponse(@Nullable final T parsedResponse) {
            mParsedResponse = parsedResponse;
        }

        @Nullable
        public T getParsedResponse() {
            return mParsedResponse;
        }
    }

    ExecutionResponse<T> execute(HttpServiceClientRequest request)
            throws AVODRemoteException, BoltException, RequestBuildException;

    ATVServiceResponseParser<T> getResponseParser();
}
