package com.amazon.avod.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the process-wide Jackson {@link ObjectMapper}. An ObjectMapper is costly to build and is
 * thread safe once configured, so every user shares this one.
 */
public final class JacksonCache {
    /**
     * The shared mapper; it reads through the shared {@link JacksonJsonFactoryCache#JSON_FACTORY}.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(JacksonJsonFactoryCache.JSON_FACTORY);

    private JacksonCache() {
    }
}
