package com.amazon.identity.auth.device.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Formats and logs messages of the sign-in library under one tag.
 */
public final class LogHelper {
    private static final String TAG = "MAP";

    private LogHelper() {
    }

    /**
     * Logs the message formatted with the arguments, as {@link String#format} does.
     */
    public static void log(final String format, final Object[] args) {
        Log.i(TAG, String.format(Locale.US, format, args));
    }
}
