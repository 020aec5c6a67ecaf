// Stand-in for the device messaging library's logger, com.amazon.dp.logger.DPLogger (no registry serves it).
package com.amazon.dp.logger;

import android.util.Log;

/**
 * Logs to the Android log under one tag; each line names the method it comes from. Arguments
 * after the message are appended as key/value pairs.
 */
public class DPLogger {
    private final String mTag;

    public DPLogger(final String tag) {
        mTag = tag;
    }

    private static String format(final String method, final String message, final Object... args) {
        final StringBuilder line = new StringBuilder(method).append(": ").append(message);
        for (int i = 0; i + 1 < args.length; i += 2) {
            line.append(i == 0 ? " " : ", ").append(args[i]).append('=').append(args[i + 1]);
        }
        return line.toString();
    }

    private static Throwable throwableIn(final Object... args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    public void verbose(final String method, final String message, final Object... args) {
        Log.v(mTag, format(method, message, args), throwableIn(args));
    }

    public void debug(final String method, final String message, final Object... args) {
        Log.d(mTag, format(method, message, args), throwableIn(args));
    }

    public void info(final String method, final String message, final Object... args) {
        Log.i(mTag, format(method, message, args), throwableIn(args));
    }

    public void warn(final String method, final String message, final Object... args) {
        Log.w(mTag, format(method, message, args), throwableIn(args));
    }

    public void error(final String method, final String message, final Object... args) {
        Log.e(mTag, format(method, message, args), throwableIn(args));
    }
}
