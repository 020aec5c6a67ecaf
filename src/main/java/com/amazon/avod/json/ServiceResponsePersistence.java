package com.amazon.avod.json;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Keeps raw service responses on disk for debugging, under "ServerResponses" in the app's cache
 * directory (java.io.tmpdir on Android). Failures are logged; they never fail the service call.
 */
public final class ServiceResponsePersistence {
    private static final String DIRECTORY_NAME = "ServerResponses";

    private ServiceResponsePersistence() {
    }

    /**
     * Writes the bytes to a file of the given name, replacing one written before. Path separators
     * in the name are replaced, so the file always lands in the responses directory.
     */
    public static void persistToDisk(@Nonnull final byte[] bytes, @Nonnull final String filename) {
        Preconditions.checkNotNull(bytes, "bytes");
        Preconditions.checkNotNull(filename, "filename");
        final File directory = new File(System.getProperty("java.io.tmpdir"), DIRECTORY_NAME);
        final File file = new File(directory, filename.replace(File.separatorChar, '_'));
        try {
            Files.createParentDirs(file);
            Files.write(bytes, file);
            DLog.devf("Persisted %d bytes of service response to %s", bytes.length, file);
        } catch (final IOException e) {
            DLog.exceptionf(e, "Could not persist service response to %s", file);
        }
    }
}
