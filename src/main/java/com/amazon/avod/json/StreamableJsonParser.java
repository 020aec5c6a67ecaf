package com.amazon.avod.json;

import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * A parser for parsing json streams which may be stored in memory or on disk.
 */
public abstract class StreamableJsonParser<T> {
    /**
     * All parsers share one factory instead of building their own.
     */
    protected final JsonFactory mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
    private final JacksonJsonStreamParser<T> mParser;

    public StreamableJsonParser(@Nonnull final JacksonJsonStreamParser<T> parser) {
        mParser = parser;
    }

    private T parse(@Nonnull final JsonParser parser) throws Exception {
        try {
            // Advance to the initial token
            parser.nextToken();
            return mParser.parse(parser);
        } finally {
            // Closing in finally frees the file or buffer even when parsing throws.
            parser.close();
        }
    }

    /**
     * Parses the file and returns it parsed to the type T.
     */
    public final T parse(@Nonnull final File file) throws Exception {
        JsonParser parser = mJsonFactory.createParser(file);
        return parse(parser);
    }

    /**
     * Parses the data and returns it parsed to the type T.
     */
    public final T parse(@Nonnull final byte[] data) throws Exception {
        JsonParser parser =  mJsonFactory.createParser(data);
        return parse(parser);
    }
}
