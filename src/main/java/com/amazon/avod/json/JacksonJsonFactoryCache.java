package com.amazon.avod.json;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * Holds the process-wide Jackson {@link JsonFactory}. A factory is thread safe and reuses its
 * buffers and symbol tables across parsers, so every user shares this one.
 */
public final class JacksonJsonFactoryCache {
    public static final JsonFactory JSON_FACTORY = new JsonFactory();

    private JacksonJsonFactoryCache() {
    }
}
