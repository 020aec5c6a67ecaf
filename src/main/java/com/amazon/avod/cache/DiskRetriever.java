package com.amazon.avod.cache;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Reads a cached response back from the file it was persisted to.
 *
 * @param <T> the response type
 */
public interface DiskRetriever<T> {
    /**
     * @param file the file the response was persisted to
     * @return the response read from it
     * @throws Exception if the file can't be read or parsed
     */
    @Nonnull
    T get(@Nonnull File file) throws Exception;
}
