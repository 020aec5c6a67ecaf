package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserDelegate;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A chain of {@link JsonParser}s that behaves like a single parser. Tokens are read from the first parser
 * until it runs out of data, at which point it is closed and the next parser in the list takes over.
 * The ordering of the input parsers is significant; they are kept in an immutable list and the index of
 * the next parser to use is remembered.
 */
public class JsonParserChain extends JsonParserDelegate {
    private static final JsonParser NO_PARSER = null;
    private final ImmutableList<JsonParser> mParsers;
    private int mNextParserIndex = 0;

    /**
     * Build a {@link JsonParserChain} object, which is a parser made of other parsers. Tokens will be read from the given parsers in serial,
     * in the order given in the list.
     * @param parsers The parsers for parsing the input data.
     */
    public JsonParserChain(final @Nonnull ImmutableList<JsonParser> parsers) {
        // The delegate starts out null and is only set by the nextParser() call at the end of the
        // constructor. Any use of the delegate before that call would throw a
        // NullPointerException.
        super(NO_PARSER);
        // This guarantees that nextParser() below finds a first parser, so the delegate is never
        // null once construction completes.
        Preconditions.checkArgument(parsers != null && !parsers.isEmpty(), "chain must be built from at least one JsonParser");
        mParsers = parsers;

        nextParser();
    }

    @Nullable
    private JsonParser nextParser() {
        // Once every parser has been used, this returns null and leaves the delegate on the last
        // parser, which has already been closed.
        if (mNextParserIndex >= mParsers.size()) {
            return null;
        }
        delegate = mParsers.get(mNextParserIndex);
        mNextParserIndex++;
        return delegate;
    }

    @Nullable
    private JsonToken nextTokenFromChain() throws IOException, JsonParseException {
        JsonToken token = delegate.nextToken();
        if (token == null) {
            // Each parser is closed as soon as it runs dry. The recursion below goes one level
            // deeper for each consecutive parser that yields no tokens.
            delegate.close();
            if (nextParser() == null) {
                return null;
            }
            // Current parser is exhausted; continue reading from the next parser in the chain.
            return nextTokenFromChain();
        }
        return token;
    }

    @Override
    public void close() throws IOException {
        // This closes every parser in the list, including those already closed during reading and
        // those never reached.
        for (final JsonParser parser : mParsers) {
            parser.close();
        }
    }

    @Override
    public JsonToken nextToken() throws IOException, JsonParseException {
        return nextTokenFromChain();
    }
}
