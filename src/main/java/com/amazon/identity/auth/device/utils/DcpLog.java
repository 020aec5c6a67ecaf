package com.amazon.identity.auth.device.utils;

import android.util.Log;

/**
 * The sign-in library's logging: Android log lines under the caller's tag. Calls with a tag only
 * mark that the code was reached.
 */
public final class DcpLog {
    private DcpLog() {
    }

    /** Marks that the tagged code was reached, at verbose level. */
    public static void trace(final String tag) {
        Log.v(tag, "reached");
    }

    /** Marks that the tagged code was reached, at debug level. */
    public static void log(final String tag) {
        Log.d(tag, "reached");
    }

    public static void log(final String tag, final String message) {
        Log.d(tag, message);
    }

    /** Marks the tag alone, for places that log nothing more. */
    public static void logTag(final String tag) {
        Log.d(tag, "");
    }

    public static void info(final String tag, final String message) {
        Log.i(tag, message);
    }

    /** Marks that the tagged code failed, at error level. */
    public static void logError(final String tag) {
        Log.e(tag, "error");
    }

    public static void logError(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logException(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
