package com.amazon.avod.util;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * Charset helpers for HTTP responses.
 */
public final class CharsetUtils {
    private CharsetUtils() {
    }

    /**
     * @return the charset named by the Content-Type header, or UTF-8 if there is none or it is unknown
     */
    @Nonnull
    public static Charset getCharset(@Nullable final Headers headers) {
        final String contentType = headers == null ? null : headers.get("Content-Type");
        final MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        Charset charset = null;
        if (mediaType != null) {
            try {
                charset = mediaType.charset();
            } catch (final IllegalArgumentException e) {
                // An unsupported charset name falls back to UTF-8.
                charset = null;
            }
        }
        return charset != null ? charset : Charsets.UTF_8;
    }
}
