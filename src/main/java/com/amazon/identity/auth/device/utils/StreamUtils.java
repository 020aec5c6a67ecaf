package com.amazon.identity.auth.device.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers; the work is {@link IoUtils}'.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * @return all bytes left in the stream, or null for a null stream
     */
    public static byte[] readStream(final InputStream stream) throws IOException {
        return IoUtils.readStream(stream);
    }

    public static void closeQuietly(final Closeable closeable) {
        IoUtils.closeQuietly(closeable);
    }
}
