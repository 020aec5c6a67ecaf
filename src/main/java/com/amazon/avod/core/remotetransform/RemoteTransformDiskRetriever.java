package com.amazon.avod.core.remotetransform;

import com.amazon.avod.cache.DiskRetriever;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Reads a remote transform response that was kept on disk back with the parser that read it from
 * the network.
 *
 * @param <T> the response type
 */
public class RemoteTransformDiskRetriever<T> implements DiskRetriever<T> {
    private final RemoteTransformResponseParser<T> mParser;

    private RemoteTransformDiskRetriever(@Nonnull final RemoteTransformResponseParser<T> parser) {
        mParser = Preconditions.checkNotNull(parser, "parser");
    }

    @Nonnull
    public static <T> RemoteTransformDiskRetriever<T> forParser(@Nonnull final RemoteTransformResponseParser<T> parser) {
        return new RemoteTransformDiskRetriever<>(parser);
    }

    @Nonnull
    @Override
    public T get(@Nonnull final File file) throws Exception {
        Preconditions.checkNotNull(file, "file");
        try (JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(file)) {
            return mParser.parse(parser);
        }
    }
}
