// Stand-in for the device platform's com.amazon.android.os.AmazonEnvironment (no registry serves it).
package com.amazon.android.os;

import android.os.Environment;

import java.io.File;

/**
 * Directories that the device platform provides.
 */
public final class AmazonEnvironment {
    /** System property naming the secured storage directory; without it, one under the data directory. */
    private static final String SECURED_STORAGE_PROPERTY = "amazon.securedstorage.dir";

    private AmazonEnvironment() {
    }

    /** @return the secured storage directory shared by the platform's packages, created if missing */
    public static File getSecuredStorageDirectory() {
        final String configured = System.getProperty(SECURED_STORAGE_PROPERTY);
        final File directory = configured != null
                ? new File(configured)
                : new File(Environment.getDataDirectory(), "securedstorage");
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory;
    }
}
