package com.amazon.avod.util;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;

/**
 * Turns text into compact bytes.
 */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    /**
     * @return the text, encoded in the charset, gzip-compressed
     * @throws IOException if compressing fails
     */
    @Nonnull
    public static byte[] gzipStringToBytes(@Nonnull final Charset charset, @Nonnull final String text) throws IOException {
        Preconditions.checkNotNull(charset, "charset");
        Preconditions.checkNotNull(text, "text");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(charset));
        }
        return bytes.toByteArray();
    }
}
