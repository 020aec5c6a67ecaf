package com.amazon.avod.util;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;

import javax.annotation.Nonnull;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * Finds the character set of an HTTP body.
 */
public final class CharsetUtils {
    private CharsetUtils() {
    }

    /**
     * @return the charset named by the Content-Type header, or UTF-8 when it names none, or one
     *         this runtime does not know
     */
    @Nonnull
    public static Charset getCharset(@Nonnull final Headers headers) {
        Preconditions.checkNotNull(headers, "headers");
        final String contentType = headers.get("Content-Type");
        final MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        if (mediaType == null) {
            return Charsets.UTF_8;
        }
        try {
            return mediaType.charset(Charsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            DLog.warnf("Unknown charset in Content-Type %s, reading as UTF-8", contentType);
            return Charsets.UTF_8;
        }
    }
}
