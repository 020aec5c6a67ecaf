package com.amazon.avod.util;

import com.amazon.avod.http.Parser;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * A {@link Parser} that parses with another parser and then hands the raw body and the parsed
 * result to a callback (e.g. to persist both), if one is given.
 *
 * @param <T> the parsed type
 */
public class CallbackParser<T> implements Parser<T> {
    /**
     * Told of every successful parse, on the parsing thread.
     *
     * @param <T> the parsed type
     */
    public interface Callback<T> {
        void onParse(byte[] responseAsBytes, T response);
    }

    private final Parser<T> mParser;
    private final Optional<Callback<T>> mCallback;

    private CallbackParser(@Nonnull final Parser<T> parser, @Nonnull final Optional<Callback<T>> callback) {
        mParser = Preconditions.checkNotNull(parser, "parser");
        mCallback = Preconditions.checkNotNull(callback, "callback");
    }

    @Nonnull
    public static <T> CallbackParser<T> forParser(@Nonnull final Parser<T> parser,
            @Nonnull final Optional<Callback<T>> callback) {
        return new CallbackParser<>(parser, callback);
    }

    @Override
    public T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers, @Nonnull final byte[] body)
            throws Exception {
        final T response = mParser.parse(request, headers, body);
        // A parse that throws never reaches the callback.
        if (mCallback.isPresent()) {
            mCallback.get().onParse(body, response);
        }
        return response;
    }
}
