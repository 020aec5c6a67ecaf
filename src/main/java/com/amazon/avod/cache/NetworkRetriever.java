package com.amazon.avod.cache;

import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.util.CallbackParser;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Fetches a response from its service for a cache.
 *
 * @param <Request> the request type
 * @param <Response> the response type
 */
public abstract class NetworkRetriever<Request, Response> {
    /**
     * Fetches the response synchronously.
     *
     * @param request what to fetch
     * @param parseCallback told of the raw bytes and the parsed response once parsed (e.g. to
     *         persist them), if present
     * @return the response
     * @throws BoltException if the call failed
     * @throws RequestBuildException if the request could not be built
     */
    public abstract Response get(@Nonnull Request request, @Nonnull Optional<CallbackParser.Callback<Response>> parseCallback)
            throws BoltException, RequestBuildException;
}
