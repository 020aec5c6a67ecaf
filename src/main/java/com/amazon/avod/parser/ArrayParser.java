/*
 * Reads a JSON array from a streaming Jackson parser into an immutable list, handing each element
 * to a delegate parser. The delegate must leave the stream on the element's closing token, or on
 * the scalar itself; the loop then steps one token and stops at END_ARRAY.
 */
package com.amazon.avod.parser;

import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Common class used to parse arrays of a given type. It delegates the parsing of elements to an instance of
 * {@link JacksonJsonStreamParser}.
 * @param <T> the element type of the parsed array.
 */
public class ArrayParser<T> implements JacksonJsonStreamParser<ImmutableList<T>> {
    private final JacksonJsonStreamParser<T> mDelegateParser;

    public ArrayParser(JacksonJsonStreamParser<T> delegateParser) {
        mDelegateParser = Preconditions.checkNotNull(delegateParser, "delegateParser");
    }

    public static <E> ArrayParser<E> forDelegate(JacksonJsonStreamParser<E> delegate) {
        return new ArrayParser<>(delegate);
    }

    @Override
    public ImmutableList<T> parse(@Nonnull final JsonParser jp) throws IOException, JsonContractException {
        // A parser not yet advanced is moved to its first token; otherwise the current token must
        // already be the array start.
        final JsonToken token = jp.getCurrentToken() == null ? jp.nextToken() : jp.getCurrentToken();
        Preconditions.checkArgument(token == JsonToken.START_ARRAY, "This parser is only valid for json arrays");
        ImmutableList.Builder<T> builder = ImmutableList.builder();

        JsonToken token2 = jp.nextToken();
        while (token2 != JsonToken.END_ARRAY) {
            // Taken before the delegate runs: START_OBJECT expects END_OBJECT, while a scalar such
            // as a string expects that same token.
            final JsonToken expectedEndToken = JsonUtils.getExpectedEndToken(jp.getCurrentToken());

            builder.add(mDelegateParser.parse(jp));

            // A null current token, as at end of input, also passes.
            Preconditions.checkState((jp.getCurrentToken() == null) || (jp.getCurrentToken() == expectedEndToken),
                    "Malformed Json or implementing class did not correctly handle element.  Expected = %s, Current = %s)",
                    expectedEndToken, jp.getCurrentToken());

            token2 = jp.nextToken();
        }
        return builder.build();
    }
}
