package com.amazon.avod.playback.core;

import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.Throwables2;

/**
 * Provides framework initialization, configuration, and querying methods.
 */
public class Framework {
    /**
     * @see #isDebugConfigurationEnabled()
     */
    private static volatile boolean sIsDebugConfigurationEnabled = false;

    /**
     * Static-only class; never instantiated.
     */
    private Framework() { }

    /**
     * Enables framework settings for DEBUG flavor APKs
     */
    public static void enableDebugConfiguration() {
        DLog.logf("Enabling debug configuration settings: "
                + "this should only occur on DEBUG flavor APKs");

        // The flag is volatile, so threads that read it later see the change. Debug mode also
        // turns on the debug build flag for Throwables2.
        sIsDebugConfigurationEnabled = true;
        Throwables2.setDebugBuild(true);
        // Debug configuration keeps sensitive data in log output instead of stripping it.
        DLog.setStripSensitiveData(false);
    }

    /**
     * @return whether framework settings for DEBUG flavor APKs are enabled
     */
    public static boolean isDebugConfigurationEnabled() {
        return sIsDebugConfigurationEnabled;
    }

}
