package com.amazon.avod.cache;

import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * A {@link DiskRetriever} for responses persisted as the JSON the service sent: parses the file
 * with the response's stream parser.
 *
 * @param <T> the response type
 */
public class JsonDiskRetriever<T> implements DiskRetriever<T> {
    private final JacksonJsonStreamParser<T> mParser;

    private JsonDiskRetriever(@Nonnull final JacksonJsonStreamParser<T> parser) {
        mParser = Preconditions.checkNotNull(parser, "parser");
    }

    @Nonnull
    public static <T> JsonDiskRetriever<T> forParser(@Nonnull final JacksonJsonStreamParser<T> parser) {
        return new JsonDiskRetriever<>(parser);
    }

    @Nonnull
    @Override
    public T get(@Nonnull final File file) throws Exception {
        Preconditions.checkNotNull(file, "file");
        try (JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(file)) {
            // The stream parser expects to sit on the value's first token.
            parser.nextToken();
            return Preconditions.checkNotNull(mParser.parse(parser), "parsed %s", file);
        }
    }
}
