package com.amazon.avod.playback.util;

import android.util.Log;

import com.amazon.avod.playback.perf.internal.QASettings;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utilities for handling throwables.
 */
public class Throwables2 {
    // Knob controlling whether weak crashes are enabled.
    private static final boolean ENABLE_WEAK_CRASHES = Knobs.get("aiv_enable_weak_crashes", true);
    /**
     * volatile so a call to setDebugBuild on one thread is seen by logging calls on others. Until
     * it is set true, nothing throws and every call only logs.
     */
    private static volatile boolean isDebugBuild = false;

    /**
     * Throws in debug builds when weak crashes are enabled in the QA settings, otherwise logs via Log.wtf.
     *
     * @param tag logical tag to which to associate the log event.
     * @param msg message to log.
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String msg) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(msg, "message");
        propagateIfWeakModeInternal(true, tag, msg, (Throwable) null);
    }

    /**
     * Throws in debug builds when weak crashes are enabled in the QA settings, otherwise logs via Log.wtf.
     *
     * @param tag logical tag to which to associate the log event.
     * @param msgFormat format Message to be formatted via String.format before logging the exception.
     * @param arguments Arguments to be used in {@code String.format(msgFormat, arguments)}.
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String msgFormat,
                                           @Nonnull final Object... arguments) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(msgFormat, "format");
        Preconditions.checkNotNull(arguments, "args");
        // Formatting happens before the mode check, so a bad format string throws
        // IllegalFormatException in every build. A call with no arguments resolves to the
        // two-string overload instead and is not formatted, so a "%" in it passes through
        // unchanged.
        propagateIfWeakMode(tag, String.format(msgFormat, arguments));
    }

    /**
     * Throws in debug builds when weak crashes are enabled in the QA settings, otherwise logs via Log.wtf.
     *
     * @param tag logical tag to which to associate the log event.
     * @param throwable cause event that conditionally triggered the weak crash.
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(throwable, "throwable");
        // getMessage may be null; the log then carries no text, and a thrown exception reads "tag:
        // null".
        propagateIfWeakModeInternal(true, tag, throwable.getMessage(), throwable);
    }

    /**
     * Throws in debug builds when weak crashes are enabled in the QA settings, otherwise logs via Log.wtf.
     *
     * @param throwable cause event that conditionally triggered the weak crash.
     */
    public static void propagateIfWeakMode(@Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(throwable, "throwable");
        // Fixed tag for callers that supply none.
        final String tag = "AmazonVideo.wtf";
        propagateIfWeakModeInternal(true, tag, throwable.getMessage(), throwable);
    }

    /**
     * Throws in debug builds when weak crashes are enabled in the QA settings, otherwise logs via Log.wtf or Log.e.
     *
     * @param shouldWtf true to log via Log.wtf, false to log via Log.e.
     * @param tag logical tag to which to associate the log event.
     * @param msg message to log.
     */
    public static void propagateIfWeakMode(final boolean shouldWtf, @Nonnull final String tag, @Nonnull final String msg) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(msg, "message");
        propagateIfWeakModeInternal(shouldWtf, tag, msg, (Throwable) null);
    }

    /**
     * Throws in debug builds when weak crashes are enabled in the QA settings, otherwise logs via Log.wtf or Log.e.
     *
     * @param shouldWtf true to log via Log.wtf, false to log via Log.e.
     * @param tag logical tag to which to associate the log event.
     * @param msg message to log.
     * @param throwable cause event that conditionally triggered the weak crash.
     */
    public static void propagateIfWeakMode(final boolean shouldWtf, @Nonnull final String tag, @Nonnull final String msg,
                                           @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(msg, "message");
        Preconditions.checkNotNull(throwable, "throwable");
        propagateIfWeakModeInternal(shouldWtf, tag, msg, throwable);
    }

    private static void propagateIfWeakModeInternal(final boolean shouldWtf, @Nonnull final String tag, @Nullable final String msg,
                                                    @Nullable final Throwable throwable) {
        // Throwing needs the weak-crash knob, a debug build and the QA setting; any one missing falls
        // through to logging. The thrown RuntimeException keeps throwable as its cause, and its message is
        // "tag: msg", e.g. tag "Player" and msg "stalled" give "Player: stalled".
        if (ENABLE_WEAK_CRASHES && isDebugBuild && QASettings.getInstance().isWeakCrashesEnabled()) {
            throw new RuntimeException(String.format("%s: %s", tag, msg), throwable);
        } else if (shouldWtf) {
            Log.wtf(tag, msg, throwable);
        } else {
            Log.e(tag, msg, throwable);
        }
    }

    /**
     * Affects all later calls on any thread, including code that has already started logging.
     */
    public static void setDebugBuild(final boolean isDebugBuild) {
        Throwables2.isDebugBuild = isDebugBuild;
    }
}
