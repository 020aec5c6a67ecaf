package com.amazon.weblab.mobile.metrics;

import android.content.Context;

/**
 * Holds the application context for the parts of the weblab library that need one but are not
 * given it (metrics, service requests).
 */
public final class ApplicationContextHolder {
    private static volatile Context sApplicationContext;

    private ApplicationContextHolder() {
    }

    /**
     * Keeps the application context of the given context.
     */
    public static void setApplicationContext(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }
        final Context applicationContext = context.getApplicationContext();
        sApplicationContext = applicationContext != null ? applicationContext : context;
    }

    /**
     * @return the application context, or null if none was set yet
     */
    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
