package com.amazon.avod.util;

import com.amazon.avod.http.Parser;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * A {@link Parser} that hands each parsed response, with the bytes it was parsed from, to a
 * callback (for example to keep the response on disk).
 *
 * @param <T> the parsed type
 */
public class CallbackParser<T> implements Parser<T> {
    /**
     * Told of each response parsed successfully.
     */
    public interface Callback<T> {
        /**
         * @param responseAsBytes the body the response was parsed from
         * @param response the parsed response
         */
        void onParse(@Nonnull byte[] responseAsBytes, @Nonnull T response);
    }

    private final Parser<T> mParser;
    private final Optional<Callback<T>> mCallback;

    private CallbackParser(@Nonnull final Parser<T> parser, @Nonnull final Optional<Callback<T>> callback) {
        mParser = Preconditions.checkNotNull(parser, "parser");
        mCallback = Preconditions.checkNotNull(callback, "callback");
    }

    /**
     * @param parser the parser that does the parsing
     * @param callback told of each parsed response, if present
     */
    @Nonnull
    public static <T> CallbackParser<T> forParser(@Nonnull final Parser<T> parser,
            @Nonnull final Optional<Callback<T>> callback) {
        return new CallbackParser<>(parser, callback);
    }

    /**
     * Parses with the wrapped parser; the callback is called only when that succeeds, and a
     * failure is thrown on without calling it.
     */
    @Override
    public T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers, @Nonnull final byte[] body)
            throws Exception {
        final T response = mParser.parse(request, headers, body);
        if (mCallback.isPresent() && response != null) {
            mCallback.get().onParse(body, response);
        }
        return response;
    }
}
