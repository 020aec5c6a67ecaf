package com.amazon.avod.core;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

/**
 * Static switches for debug configuration and test logging.
 */
public class Framework {
    // Static-only class; not meant to be instantiated.
    @SuppressWarnings("PMD.UncommentedEmptyConstructor")
    private Framework() { }

    /**
     * This enables some debug only behavior.  It assumes that we only call this in debug builds.
     *
     * <p>WARNING!! Do not enable this on release builds! The enabling of this stops the DLog from performing
     * sanitization, meaning it outputs user data
     */
    public static void enableDebugConfiguration() {
        DLog.logf("Enabling debug configuration settings: this should only occur on DEBUG flavor APKs");
        // Nothing here switches this flag back off, and resetTestLogging does not clear it either.
        sIsDebugConfigurationEnabled = true;
        Throwables2.setDebugBuild(true);
        DLog.setStripSensitiveData(false); // WARNING!!
    }

    public static boolean isDebugConfigurationEnabled() {
        return sIsDebugConfigurationEnabled;
    }

    /**
     * Reset logging back to defaults.
     */
    @OnlyForTesting
    public static void resetTestLogging() {
        DLog.resetToDefaults();
        Throwables2.resetToDefaults();
    }

    /**
     * Configures logging for use in tests.
     */
    @OnlyForTesting
    public static void setupTestLogging() {
        // Enable logging.
        DLog.setOutputChannel(DLog.SYSTEM_OUT);
        // Test output keeps sensitive data unstripped, the same as under the debug configuration.
        DLog.setStripSensitiveData(false);

        // Don't log stack traces (too much noise for tests).
        Throwables2.setSuppressLogging(true);
    }

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile boolean sIsDebugConfigurationEnabled = false;
}
