package com.amazon.avod.http;

import com.amazon.bolthttp.Request;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Turns the body of a successful response into the request's result.
 *
 * @param <T> the parsed type
 */
public interface Parser<T> {
    /**
     * Ignores the response body and yields null, for calls whose answer carries nothing needed.
     */
    Parser<Void> NO_OP_PARSER = (request, headers, body) -> null;

    /**
     * @param request the request the response answers
     * @param headers the response headers
     * @param body the response body
     * @return the parsed result
     * @throws Exception if the body can't be parsed; the request then fails in its response handler
     */
    T parse(@Nonnull Request<T> request, @Nonnull Headers headers, @Nonnull byte[] body) throws Exception;
}
