package com.amazon.avod.util;

import android.util.Log;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods concerning {@link Throwable} objects.
 */
public class Throwables2 {

    /**
     * Volatile so a flag set on one thread is seen by others without locking. Both start false,
     * giving the log-only behaviour until setDebugBuild(true) is called.
     */
    private static volatile boolean sIsDebugBuild = false;
    private static volatile boolean sSuppressLogging = false;

    /**
     * Throws a {@link RuntimeException} with the given message on debug builds with weak crashes enabled;
     * otherwise logs the message as a "what a terrible failure" and keeps executing.
     *
     * @param tag
     *            tag used for filtering
     * @param description
     *            description of the message
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String description) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(description, "message");
        propagateIfWeakModeInternal(true, tag, description, null);
    }

    /**
     * Format version of {@link #propagateIfWeakMode(String, String)}.
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String format, @Nonnull final Object... args) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(format, "format");
        Preconditions.checkNotNull(args, "args");
        // Formatting happens before the debug check, so a format string that does not match its
        // arguments throws on every build.
        propagateIfWeakMode(tag, String.format(format, args));
    }

    /**
     * If {@link Throwables2#setDebugBuild(boolean)} was set to {@code true} and
     * {@link QASettings#areWeakCrashesEnabled()} returned {@code true}, then it will re-throw the passed exception
     * {@code throwable}; otherwise it will log the exception and keep executing.
     *
     * @param descriptionTag
     *            What is the task, operation, or otherwise that failed.
     * @param throwable
     *            Exception being thrown
     */
    public static void propagateIfWeakMode(@Nonnull final String descriptionTag, @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(descriptionTag, "tag");
        Preconditions.checkNotNull(throwable, "throwable");
        // The throwable's message may be null; the internal method accepts a null message, and it
        // then appears as "tag: null" when thrown.
        propagateIfWeakModeInternal(true, descriptionTag, throwable.getMessage(), throwable);
    }

    public static void propagateIfWeakMode(@Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(throwable, "throwable");
        propagateIfWeakModeInternal(true, "AmazonVideo.wtf", throwable.getMessage(), throwable);
    }

    public static void propagateIfWeakMode(final boolean assertForDebugBuilds, @Nonnull final String tag, @Nonnull final String message) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(message, "message");
        propagateIfWeakModeInternal(assertForDebugBuilds, tag, message, null);
    }

    public static void propagateIfWeakMode(final boolean assertForDebugBuilds, @Nonnull final String tag, @Nonnull final String message,
                                           @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(message, "message");
        Preconditions.checkNotNull(throwable, "throwable");

        propagateIfWeakModeInternal(assertForDebugBuilds, tag, message, throwable);
    }

    private static void propagateIfWeakModeInternal(final boolean assertForDebugBuilds, @Nonnull final String tag, @Nullable final String message,
                                                    @Nullable final Throwable throwable) {
        // Throws only when both the debug flag and QA weak crashes are on. The original throwable
        // is kept as the cause, so its stack trace survives.
        if (sIsDebugBuild && QASettings.getInstance().areWeakCrashesEnabled()) {
            throw new RuntimeException(String.format("%s: %s", tag, message), throwable);
        }

        // Suppression affects logging only; the throw above still happens when its conditions
        // hold.
        if (!sSuppressLogging) {
            // The flag picks severity: true logs through Log.wtf, false logs as a plain error.
            if (assertForDebugBuilds) {
                Log.wtf(tag, message, throwable);
            } else {
                Log.e(tag, message, throwable);
            }
        }
    }

    /**
     * Puts both flags back to their release values.
     */
    public static void resetToDefaults() {
        sIsDebugBuild = false;
        sSuppressLogging = false;
    }

    public static void setDebugBuild(final boolean isDebugBuild) {
        sIsDebugBuild = isDebugBuild;
    }

    @OnlyForTesting
    public static void setSuppressLogging(final boolean suppressLogging) {
        sSuppressLogging = suppressLogging;
    }
}
