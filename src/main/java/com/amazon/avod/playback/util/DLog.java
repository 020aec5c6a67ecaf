package com.amazon.avod.playback.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A simple, lightweight C-inspired logging interface.
 * <ul>
 *     <li>Messages are sent to an {@link OutputChannel}; the default is
 *     {@link android.util.Log#println(int, String, String) android.util.Log.println()}.
 *     Call {@link #setOutputChannel(OutputChannel)} to send them somewhere else.
 *     <li>Automatic tag generation may be enabled through
 *     {@link DLog#setReflectiveTagGeneration(boolean)}; otherwise every message uses a single
 *     base tag.
 * </ul>
 * <p>A demonstration of {@link DLog}'s interface is given by the following snippet.
 * <pre>
 *     void foo() {
 *         // Method tracing API
 *         enterf();
 *         enterf("Called with parameters(x=%s)", 5);
 *         Throwable e = new FunnyException();
 *         // Message levels
 *         errorf("I'm in trouble!  Here are my parameters %s", input);
 *         warnf("Something strange happened");
 *         exceptionf(e);
 *         exceptionf(e, "The user's age is not the right age");
 *         logf("This is a trivial output string");
 *         devf("Developer console message");
 *         leavef();
 *         leavef("Exiting");
 *     }
 * </pre>
 */
public class DLog {

    /** Truncated length used when sanitizing image URLs. */
    public static final int IMAGE_URL_SANITIZED_PREFIX_LENGTH = 0;

    /** Maximum number of characters kept by {@link DLog#sanitize(Object)}. */
    private static final int DEFAULT_SANITIZED_PREFIX_LENGTH = 40;

    /** Default tag for output messages. */
    private static final String LOG_TAG_BASE = "AmazonVideo";

    /** Prefix for generated output messages. */
    private static final String LOG_TAG_PREFIX = LOG_TAG_BASE + '.';

    /** Prefix to shorten full class names. */
    private static final String AMAZON_PREFIX = "com.amazon.";

    private static final boolean TRACING_SUPPORTED = true;

    /**
     * Start-up values of the switches below. Each can be changed at run time through its setter or
     * through setDevEnable.
     */
    private static final boolean TRACING_DEFAULT = true;
    private static final boolean DEV_MESSAGES_DEFAULT = false;
    private static final boolean ENTRY_EXIT_DEFAULT = false;
    private static final boolean REFLECTIVE_TAG_GENERATION_DEFAULT = false;
    private static final boolean THREAD_IDS_DEFAULT = false;
    private static final boolean TIMESTAMPS_DEFAULT = false;
    private static final boolean FULL_EXCEPTIONS_DEFAULT = false;
    private static final boolean STRIP_SENSITIVE_DATA_DEFAULT = true;

    /**
     * Enable or disable logging.  By default output messages are shown.
     */
    private static boolean sTracingEnabled = TRACING_DEFAULT;

    /**
     * Enable or disable developer messages sent through {@link #devf(String)}.
     */
    private static boolean sDevMessagesEnabled = DEV_MESSAGES_DEFAULT;

    /**
     * Enable or disable entry and exit tracking. The methods {@link #enterf(String)}
     * and {@link #leavef(String)} will be no-ops if this is set to false.
     * EntryExit messages are much noisier and ideally will not be enabled unless required.
     */
    private static boolean sShowEntryExitEnabled = ENTRY_EXIT_DEFAULT;

    /**
     * Enable automatic tag generation (slow!).
     * Generated tags and message prefixes are derived from the caller's stack frame.
     */
    private static boolean sReflectiveTagGenerationEnabled = REFLECTIVE_TAG_GENERATION_DEFAULT;

    /**
     * If tracing is enabled this property controls
     * whether thread IDs appear in the beginning of each message.
     */
    private static boolean sShowThreadIdsEnabled = THREAD_IDS_DEFAULT;

    /**
     * If tracing is enabled this property controls whether timestamps appear in the beginning of
     * each message.
     */
    private static boolean sShowTimestampsEnabled = TIMESTAMPS_DEFAULT;

    /**
     * Enable full java stacktraces on {@link #exceptionf(Throwable)}.
     */
    private static boolean sShowFullExceptionsEnabled = FULL_EXCEPTIONS_DEFAULT;

    /**
     * Whether {@link #maskString} and the sanitize methods hide potentially sensitive data.
     */
    private static boolean sStripSensitiveData = STRIP_SENSITIVE_DATA_DEFAULT;

    /**
     * Abstract interface to send debug output to somewhere other than the default channel. See
     * static fields of the class or provide your own channel and invoke
     * {@link DLog#setOutputChannel(OutputChannel)}.
     */
    public static interface OutputChannel {
        /**
         * Messages rendered by the DLog subsystem are printed to something whose API resembles
         * Android's {@link android.util.Log#println(int, String, String)}.
         * @param priority as would be passed to {@link android.util.Log#println(int, String, String)}
         * @param tag as would be passed to {@link android.util.Log#println(int, String, String)}
         * @param message as would be passed to {@link android.util.Log#println(int, String, String)}
         */
        void print(final int priority, final String tag, final String message);
    };

    /** Default logger used in Android. */
    public static final OutputChannel ANDROID_LOG = new OutputChannel() {
        @Override
        public void print(final int priority, final String tag, final String message) {
            // Priority is passed through unchanged, so each message keeps its level from VERBOSE
            // to ERROR.
            Log.println(priority, tag, message);
        }
        // setOutputChannel logs the new channel through %s, so this text is what names it in that
        // message.
        @Override
        public String toString() { return "Android logger"; }
    };

    /** Logger printing to the standard output console. */
    public static final OutputChannel SYSTEM_OUT = new OutputChannel() {
        @Override
        public void print(final int priority, final String tag, final String message) {
            // Priority is dropped here; only "tag: message" reaches standard output.
            System.out.println(tag + ": " + message);
        }
        @Override
        public String toString() { return "standard output console"; }
    };

    /** No-op logger. */
    public static final OutputChannel NO_OP = new OutputChannel() {
        // Flags are still checked and messages still built before this discard, so switching to
        // NO_OP does not remove formatting cost. setTracingEnable(false) does remove it.
        @Override
        public void print(final int priority, final String tag, final String message) { }
        @Override
        public String toString() { return "no-op"; }
    };

    /** Default output channel chosen upon loading. */
    private static final OutputChannel OUTPUT_CHANNEL_DEFAULT = ANDROID_LOG;

    /** Current DLog output mechanism, may be replaced by the user. */
    private static OutputChannel sOutputChannel = OUTPUT_CHANNEL_DEFAULT;

    /** UTILITY */

    private static void addFlattenedArray(
            final StringBuilder message,
            final Object[] params) {
        // Each parameter is appended with no separator. Null becomes "null", byte arrays become
        // hex, and nested object arrays are flattened in order at any depth.
        for(Object param : params) {
            if (param == null) {
                message.append("null");
            } else if (param instanceof byte[]) {
                addHexString(message, (byte[])param);
            } else if (param instanceof Object[]) {
                addFlattenedArray(message, (Object[])param);
            } else {
                message.append(param.toString());
            }
        }
    }

    private static void addHexString(final StringBuilder dest, final byte[] arr) {
        for (int x = 0, stop = arr.length; x < stop; x++) {
            // Masking turns the signed byte into 0..255. Without it, (byte) -1 would render as
            // "ffffffff" instead of "ff".
            int c = arr[x] & 0x00ff;
            // Pads values below 16 so every byte takes exactly two lowercase digits: 10 becomes
            // "0a". An empty array adds nothing.
            if (c < 16) {
                dest.append('0');
            }
            dest.append(Integer.toHexString(c));
        }
    }

    /** TRACE OUTPUT */

    /**
     * Translate a sequence of caller parameters to a single string.
     *
     * @param parameters Input sequence to flatten.
     * @return Pretty string representing compacted data.
     */
    private static String makeText(Object... parameters) {
        // Fast path for a single value that is not an array and needs no prefix. String.valueOf
        // renders null as "null", just as the slow path does. Arrays are excluded because they
        // must be flattened or hex-encoded.
        if (!sReflectiveTagGenerationEnabled &&
            !sShowTimestampsEnabled &&
            !sShowThreadIdsEnabled &&
            parameters.length == 1 &&
            !(parameters[0] instanceof byte[]) &&
            !(parameters[0] instanceof Object[])) {
            return String.valueOf(parameters[0]);
        } else {
            // Prefixes are written in a fixed order: caller frame, timestamp, thread ID, then the
            // parameters.
            final StringBuilder out = new StringBuilder(512);
            if(sReflectiveTagGenerationEnabled) {
                // From here the trace reads stackFrame, makeText, the public logging method, then
                // its caller. Depth 2 therefore lands on the code that called logf, warnf and the
                // others, but only while makeText is called straight from those public methods.
                out.append(stackFrame(2)).append(": ");
            }
            if(sShowTimestampsEnabled) {
                // A new formatter is made per message, since SimpleDateFormat instances are not
                // safe to share between threads. Locale.US keeps the digits ASCII whatever the
                // device locale. The pattern ends in ": " to separate it from what follows.
                out.append(
                        new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss: ",
                                Locale.US).
                            format(new Date()));
            }
            if(sShowThreadIdsEnabled) {
                // Renders as "T1: " for thread ID 1.
                out.append("T").append(Thread.currentThread().getId()).append(": ");
            }
            // Parameters are joined with no separator, so callers supply their own spacing, such
            // as "ERROR: ".
            DLog.addFlattenedArray(out, parameters);
            return out.toString();
        }
    }

    /**
     * Simplify and abbreviate a stack frame to a single string.
     *
     * @param frame Stack frame to prettify.
     * @return Compact representation of the frame.
     */
    private static String prettify(final StackTraceElement frame) {
        // The dot is escaped because split takes a regex. A frame in class a.b.Foo, method bar,
        // becomes "Foo.bar"; a nested class keeps its "Outer$Inner" form.
        String[] parts = frame.getClassName().split("\\.");
        return parts[parts.length - 1] + "." + frame.getMethodName();
    }

    /**
     * Describes the stack frame {@code depth} levels above the caller of this method.
     */
    private static String stackFrame(int depth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        final int frame;

        // Skip this method's own frame and clamp the index to the end of the trace.
        frame = Math.min(depth, trace.length-2) + 1;
        // With trace[0] being this method, the index is depth + 1, capped at the last element.
        // Depth 1 names the public method's caller and depth 2 the caller above it, so enterf
        // called in Foo.bar, itself called by Baz.run, prints "ENTER: Foo.bar from Baz.run". This
        // arithmetic holds only when stackFrame is called directly from the public logging method.
        return prettify(trace[frame]);
    }

    /**
     * Generate a tag, derived from the calling class when reflective tag generation is enabled.
     *
     * @return Tag whose value is dependent on place in the calling hierarchy.
     */
    private static String makeTag() {
        if(sReflectiveTagGenerationEnabled) {
            // Index 0 is this method and index 1 the public logging method, so index 2 is the code
            // that called it. makeTag must therefore be called directly from a public logging
            // method.
            StackTraceElement frame = new Throwable().getStackTrace()[2];
            String className = frame.getClassName();
            // The tag uses the fourth dot-separated part of the caller's class name, which is a
            // package segment rather than the class: for com.amazon.avod.playback.util.DLog it is
            // "AmazonVideo.playback".
            return LOG_TAG_PREFIX + className.split("\\.", 0)[3];
        } else {
            return LOG_TAG_BASE;
        }
    }

    /**
     * Write full exception with backtrace to dlog channel.
     *
     * @param tag The tag for the message.
     * @param throwable The throwable to which to log stack trace.
     */
    private static void logFullExceptionStackTrace(@Nonnull final String tag, @Nonnull final Throwable throwable) {
        // Only the throwable's own frames are printed, one ERROR line each, under the tag chosen
        // by the caller; causes are not walked. Each element goes through makeText alone, so
        // without prefixes its toString is printed unchanged. This helper adds one stack frame, so
        // a reflective prefix on these lines names exceptionf rather than exceptionf's caller.
        for (StackTraceElement stackElement : throwable.getStackTrace()) {
            sOutputChannel.print(Log.ERROR, tag, makeText(stackElement));
        }
    }

    /** SYSTEM HOOKS */

    /**
     * If developer logging is enabled this gives immediate access to dLog's
     * default printing subsystem.  However, if disabled, the method silently returns.
     *
     * @param message String message to print.
     */
    public static void devf(final String message) {
        // Both flags must be set. setDevEnable(true) also turns tracing on, but a later
        // setTracingEnable(false) silences developer messages too.
        if(sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(message));
        }
    }

    /**
     * If developer logging is enabled this gives immediate access to dLog's
     * default printing subsystem.  However, if disabled, the method silently returns.
     *
     * @param message Format string message to process.
     * @param arg1 Input argument to message.
     */
    public static void devf(final String message,
                            final Object arg1) {
        if(sDevMessagesEnabled && sTracingEnabled) {
            // Formatting happens only inside the check, so a disabled message costs no
            // String.format call. The fixed-arity overloads also avoid allocating a varargs array
            // at each call site.
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(String.format(message, arg1)));
        }
    }

    /**
     * If developer logging is enabled this gives immediate access to dLog's
     * default printing subsystem.  However, if disabled, the method silently returns.
     *
     * @param message Format string message to process.
     * @param arg1 First input argument to message.
     * @param arg2 Second input argument to message.
     */
    public static void devf(final String message,
                            final Object arg1, final Object arg2) {
        if(sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(String.format(message, arg1, arg2)));
        }
    }

    /**
     * If developer logging is enabled this gives immediate access to dLog's
     * default printing subsystem.  However, if disabled, the method silently returns.
     *
     * @param message Format string message to process.
     * @param arg1 First input argument to message.
     * @param arg2 Second input argument to message.
     * @param arg3 Third input argument to message.
     */
    public static void devf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3) {
        if(sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(String.format(message, arg1, arg2, arg3)));
        }
    }

    /**
     * If developer logging is enabled this gives immediate access to dLog's
     * default printing subsystem.  However, if disabled, the method silently returns.
     *
     * @param message Format string message to process.
     * @param arg1 First input argument to message.
     * @param arg2 Second input argument to message.
     * @param arg3 Third input argument to message.
     * @param arg4 Fourth input argument to message.
     */
    public static void devf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3, final Object arg4) {
        if(sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(String.format(message, arg1, arg2, arg3, arg4)));
        }
    }

    /**
     * If developer logging is enabled this gives immediate access to dLog's
     * default printing subsystem.  However, if disabled, the method silently returns.
     *
     * @param message Format string message to process.
     * @param arg1 First input argument to message.
     * @param arg2 Second input argument to message.
     * @param arg3 Third input argument to message.
     * @param arg4 Fourth input argument to message.
     * @param arg5 Fifth input argument to message.
     */
    public static void devf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3, final Object arg4,
                            final Object arg5) {
        if(sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(String.format(message, arg1, arg2, arg3, arg4, arg5)));
        }
    }

    /**
     * If developer logging is enabled this gives immediate access to dLog's
     * default printing subsystem.  However, if disabled, the method silently returns.
     *
     * @param message Format string message to process.
     * @param arg1 First input argument to message.
     * @param arg2 Second input argument to message.
     * @param arg3 Third input argument to message.
     * @param arg4 Fourth input argument to message.
     * @param arg5 Fifth input argument to message.
     * @param arg6 Sixth input argument to message.
     */
    public static void devf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3, final Object arg4,
                            final Object arg5, final Object arg6) {
        if(sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(String.format(message, arg1, arg2, arg3, arg4, arg5, arg6)));
        }
    }

    /**
     * Same as the other devf overloads, with seven input arguments.
     */
    public static void devf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3, final Object arg4,
                            final Object arg5, final Object arg6, final Object arg7) {
        if(sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(Log.DEBUG, makeTag(), makeText(String.format(message, arg1, arg2, arg3, arg4, arg5, arg6, arg7)));
        }
    }

    /**
     * Logs method entry based on caller location.
     * This is <em>extremely</em> noisy and should be used sparingly.
     */
    public static void enterf() {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            // Produces a VERBOSE line of the form "ENTER: Foo.bar from Baz.run", naming the caller
            // and the caller's caller.
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2)));
        }
    }

    /**
     * Logs method entry based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param message Extra description to include in message.
     */
    public static void enterf(final String message) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            // The message is appended as given, not formatted, so '%' characters print literally.
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ", message));
        }
    }

    /**
     * Logs method entry based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param message Extra description format-included in message.
     * @param arg1 Input argument parameter to message.
     */
    public static void enterf(final String message,
                              final Object arg1) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ", String.format(message, arg1)));
        }
    }

    /**
     * Logs method entry based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param message Extra description format-included in message.
     * @param arg1 First input argument parameter to message.
     * @param arg2 Second input argument parameter to message.
     */
    public static void enterf(final String message,
                              final Object arg1, final Object arg2) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ", String.format(message, arg1, arg2)));
        }
    }

    /**
     * Logs method entry based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param message Extra description format-included in message.
     * @param arg1 First input argument parameter to message.
     * @param arg2 Second input argument parameter to message.
     * @param arg3 Third input argument parameter to message.
     */
    public static void enterf(final String message,
                              final Object arg1, final Object arg2,
                              final Object arg3) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ", String.format(message, arg1, arg2, arg3)));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded error channel.
     *
     * @param message String message to post to error channel.
     */
    public static void errorf(final String message) {
        if(sTracingEnabled) {
            // A call with only a message binds to this overload rather than the varargs one, so
            // '%' in the message is never interpreted.
            sOutputChannel.print(Log.ERROR, makeTag(), makeText("ERROR: ", message));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded error channel.
     *
     * @param message Format-string message to post to error channel.
     * @param args Variadic argument list to format against <code>message</code>.
     */
    public static void errorf(final String message, Object... args) {
        if(sTracingEnabled) {
            // Every argument goes through String.format, so the message must be a valid format
            // string for args.
            sOutputChannel.print(Log.ERROR, makeTag(), makeText("ERROR: ", String.format(message, args)));
        }
    }

    /**
     * Conditionally communicates an exception to the default error channel.
     *
     * @param exception Reference to the exception being represented by this log message.
     */
    @Deprecated
    public static void exceptionf(final Throwable exception) {
        // The full form prints the qualified class name and localized message, followed by every
        // frame. The short form prints the simple class name and the direct caller, as in
        // "EXCEPTION IOException in Foo.bar: msg". A null exception message prints as "null".
        if(sTracingEnabled) {
            // Computed once, so the summary line and every stack-trace line share one tag. Calling
            // makeTag here, directly in the public method, keeps its fixed frame index valid.
            final String tag = makeTag();
            if(sShowFullExceptionsEnabled) {
                sOutputChannel.print(Log.ERROR, tag, makeText("EXCEPTION: ", exception.getClass().getName(), " ", exception.getLocalizedMessage()));
                logFullExceptionStackTrace(tag, exception);
            } else {
                sOutputChannel.print(Log.ERROR, tag, makeText("EXCEPTION ", exception.getClass().getSimpleName(), " in ", stackFrame(1), ": ", exception.getMessage()));
            }
        }
    }

    /**
     * Conditionally communicates an exception to the default error channel.
     *
     * @param exception Reference to the exception being represented by this log message.
     * @param message Format-string message to post to error channel.
     * @param args Variadic argument list to format against <code>message</code>.
     */
    public static void exceptionf(final Throwable exception, final String message, Object... args) {
        if(sTracingEnabled) {
            final String tag = makeTag();
            if(sShowFullExceptionsEnabled) {
                // The caller's formatted message comes before the exception's class and message.
                sOutputChannel.print(Log.ERROR, tag, makeText("EXCEPTION: ", String.format(message, args), ": ", exception.getClass().getName(), " ", exception.getLocalizedMessage()));
                logFullExceptionStackTrace(tag, exception);
            } else {
                sOutputChannel.print(Log.ERROR, tag, makeText("EXCEPTION ", exception.getClass().getSimpleName(), " in ", stackFrame(1), ": ", String.format(message, args), ": ", exception.getMessage()));
            }
        }
    }

    /**
     * Whether developer messages made from a call to {@link #devf(String)} are enabled.
     * They are only printed when {@link #isTracingEnabled()} is true as well.
     */
    public static boolean isDevEnabled() { return sDevMessagesEnabled; }

    /**
     * Current status of dLog's automatic tag generation, as set by
     * {@link DLog#setReflectiveTagGeneration(boolean)}. When
     * this setting is true logging calls perform additional stack unwinds.
     *
     * @return Current automatic tag generation status.
     */
    public static boolean isReflectiveTagGenerationEnabled() { return sReflectiveTagGenerationEnabled; }

    /**
     * Accessor which confirms the current status of the strip data feature.
     *
     * @return <code>true</code> if we are currently stripping data.
     */
    public static boolean isStripSensitiveDataEnabled() { return sStripSensitiveData; }

    /**
     * Whether thread IDs are prepended to messages.
     *
     * @return <code>true</code> if thread ID are currently shown.
     */
    public static boolean isThreadIdEnabled() { return sShowThreadIdsEnabled; }

    /**
     * This accessor function returns the dLog tracing control boolean.
     *
     * @return <code>true</code> if tracing is enabled.
     */
    public static boolean isTracingEnabled() {return sTracingEnabled;}

    /**
     * Whether timestamps are prepended to messages.
     *
     * @return <code>true</code> if timestamps are currently shown.
     */
    public static boolean isTimestampEnabled() { return sShowTimestampsEnabled; }

    /**
     * Logs method exit based on caller location.
     * This is <em>extremely</em> noisy and should be used sparingly.
     */
    public static void leavef() {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            // Exit lines name only the method being left, with no "from" frame.
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1)));
        }
    }

    /**
     * Logs method exit based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param msg Extra descriptor appended to exit message.
     */
    public static void leavef(final String msg) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ", msg));
        }
    }

    /**
     * Logs method exit based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param msg Format-string descriptor appended to exit message.
     * @param arg1 Input argument parameter to message.
     */
    public static void leavef(final String msg,
                              Object arg1) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ", String.format(msg, arg1)));
        }
    }

    /**
     * Logs method exit based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param msg Extra descriptor appended to exit message.
     * @param arg1 Input argument parameter to message.
     * @param arg2 Input argument parameter to message.
     */
    public static void leavef(final String msg,
                              Object arg1, Object arg2) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ", String.format(msg, arg1, arg2)));
        }
    }

    /**
     * Logs method exit based on caller location, verbose string representation of context.
     * This is <em>extremely</em> noisy and should be used sparingly.
     *
     * @param msg Extra descriptor appended to exit message.
     * @param arg1 Input argument parameter to message.
     * @param arg2 Input argument parameter to message.
     * @param arg3 Input argument parameter to message.
     */
    public static void leavef(final String msg,
                              Object arg1, Object arg2,
                              Object arg3) {
        if(sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ", String.format(msg, arg1, arg2, arg3)));
        }
    }

    /**
     * Forward a potentially very long String to the logger.
     *
     * <p> The string is sliced into chunks of 100 characters, each logged
     * separately with its index range.
     */
    public static void logHugeString(final String prefix, final String s) {
        if (sTracingEnabled) {
            final int sz = s.length();
            final int incr = 100;
            // The prefix becomes part of the format string, so any '%' in it is interpreted by
            // String.format.
            final String mesg = prefix.concat("[%d-%d): %s");
            // One tag serves all chunks. Computing it here, directly in the public method, keeps
            // makeTag's frame index valid and walks the stack only once.
            final String tag = makeTag();
            int pos = 0;
            int end = 0;
            // The do-while means an empty string still yields one line, "[0-0): ". Ranges are
            // half-open: 250 characters give [0-100), [100-200) and [200-250).
            do {
                // end is capped at the string length, and the loop stops once a chunk reaches it.
                end = Math.min(sz, pos + incr);
                sOutputChannel.print(Log.DEBUG, tag, makeText(String.format(mesg, pos, end, s.substring(pos, end))));
                pos = end;
            } while (end != sz);
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded general purpose channel.
     *
     * @param message String message to post to the general purpose channel.
     */
    public static void logf(final String message) {
        if(sTracingEnabled) {
            // The message is printed as given, '%' included.
            sOutputChannel.print(Log.INFO, makeTag(), makeText(message));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded general purpose channel.
     *
     * @param message Format-string message to post to the general purpose channel.
     * @param arg1 First input argument parameter to message.
     */
    public static void logf(final String message,
                            final Object arg1) {
        if(sTracingEnabled) {
            sOutputChannel.print(Log.INFO, makeTag(), makeText(String.format(message, arg1)));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded general purpose channel.
     *
     * @param message Format-string message to post to the general purpose channel.
     * @param arg1 First input argument parameter to message.
     * @param arg2 Second input argument parameter to message.
     */
    public static void logf(final String message,
                            final Object arg1, final Object arg2) {
        if(sTracingEnabled) {
            sOutputChannel.print(Log.INFO, makeTag(), makeText(String.format(message, arg1, arg2)));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded general purpose channel.
     *
     * @param message Format-string message to post to the general purpose channel.
     * @param arg1 First input argument parameter to message.
     * @param arg2 Second input argument parameter to message.
     * @param arg3 Third input argument parameter to message.
     */
    public static void logf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3) {
        if(sTracingEnabled) {
            sOutputChannel.print(Log.INFO, makeTag(), makeText(String.format(message, arg1, arg2, arg3)));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded general purpose channel.
     *
     * @param message Format-string message to post to the general purpose channel.
     * @param arg1 First input argument parameter to message.
     * @param arg2 Second input argument parameter to message.
     * @param arg3 Third input argument parameter to message.
     * @param arg4 Fourth input argument parameter to message.
     */
    public static void logf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3, final Object arg4) {
        if(sTracingEnabled) {
            sOutputChannel.print(Log.INFO, makeTag(), makeText(String.format(message, arg1, arg2, arg3, arg4)));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded general purpose channel.
     *
     * @param message Format-string message to post to the general purpose channel.
     * @param arg1 First input argument parameter to message.
     * @param arg2 Second input argument parameter to message.
     * @param arg3 Third input argument parameter to message.
     * @param arg4 Fourth input argument parameter to message.
     * @param arg5 Fifth input argument parameter to message.
     */
    public static void logf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3, final Object arg4,
                            final Object arg5) {
        if(sTracingEnabled) {
            sOutputChannel.print(Log.INFO, makeTag(), makeText(String.format(message, arg1, arg2, arg3, arg4, arg5)));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded general purpose channel.
     *
     * @param message Format-string message to post to the general purpose channel.
     * @param arg1 First input argument parameter to message.
     * @param arg2 Second input argument parameter to message.
     * @param arg3 Third input argument parameter to message.
     * @param arg4 Fourth input argument parameter to message.
     * @param arg5 Fifth input argument parameter to message.
     * @param arg6 Sixth input argument parameter to message.
     */
    public static void logf(final String message,
                            final Object arg1, final Object arg2,
                            final Object arg3, final Object arg4,
                            final Object arg5, final Object arg6) {
        if(sTracingEnabled) {
            sOutputChannel.print(Log.INFO, makeTag(), makeText(String.format(message, arg1, arg2, arg3, arg4, arg5, arg6)));
        }
    }

    /**
     * Hides potentially sensitive strings in logging output when strip data is enabled.
     *
     * @param s Sensitive string to be swapped out.
     * @return Stripped replacement data in the event that strip is enabled.
     *
     * @see #setStripSensitiveData(boolean)
     */
    public static final String maskString(final Object s) {
        String t = s == null ? null : s.toString();
        // Null and empty input give "" whether or not stripping is on. Any other text is replaced
        // by a fixed placeholder when stripping and returned unchanged when not.
        return (t == null || "".equals(t) ? "" : (isStripSensitiveDataEnabled() ? "xxaivxx" : t));
    }

    /**
     * Returns a truncated excerpt of a string when strip data is enabled.
     *
     * @param s  String to crop.
     * @return Sanitized excerpt of <code>s</code>.
     *
     * @see #DEFAULT_SANITIZED_PREFIX_LENGTH
     */
    public static String sanitize(final Object s) {
        return sanitize(s,DEFAULT_SANITIZED_PREFIX_LENGTH);
    }

    /**
     * Returns a truncated excerpt of a string when strip data is enabled: at most
     * <code>maxCharacters</code> and at most half of the string, followed by "...".
     *
     * @param objectToSanitize  String to crop.
     * @param maxCharacters     Maximum number of desired characters, may be truncated.
     * @return Sanitized excerpt of <code>s</code>.
     *
     * @see #DEFAULT_SANITIZED_PREFIX_LENGTH
     */
    public static String sanitize(final Object objectToSanitize, final int maxCharacters) {
        String sanitizedOutput = null;

        // Null input gives null in both modes. With stripping off, the full toString is returned.
        if (null != objectToSanitize) {
            sanitizedOutput = objectToSanitize.toString();
        }

        if (sStripSensitiveData && null != objectToSanitize) {
            String string = objectToSanitize.toString();
            // Keeps at most half the string and at most maxCharacters, followed by "...". With the
            // default 40, a 30-character string keeps 15 characters and a 100-character string
            // keeps 40. A one-character string, or a maxCharacters of 0, gives just "...".
            sanitizedOutput = string.substring(0, Math.min(maxCharacters, string.length()/2)) + "...";
        }

        return sanitizedOutput;
    }

    /**
     * Returns a string, once it has been filtered through a set of regular expressions.
     *
     * @param objectToSanitize String to filter
     * @param regexesToRemove, a list of regexes to find portions of the string that should be
     * stripped. Those matching portions will be replaced by the string "<REMOVED>"  in the output
     *
     * @return Sanitized excerpt of <objectToSanitize>.
     */
    public static String sanitize(final Object objectToSanitize, final String... regexesToRemove) {
        String sanitizedOutput = objectToSanitize != null ? objectToSanitize.toString() : null;

        if (sStripSensitiveData && objectToSanitize != null) {
            String strippedOuput = objectToSanitize.toString();
            for (String regex : regexesToRemove) {
                // Patterns run in order, each on the previous result, so a later pattern sees the
                // "<REMOVED>" text left by an earlier one. The whole match is replaced, key
                // included: "a?deviceId=7&b=2" with "deviceId=[^&]*" gives "a?<REMOVED>&b=2". With
                // no patterns the text is unchanged, and null stays null.
                strippedOuput = strippedOuput.replaceAll(regex, "<REMOVED>");
            }
            sanitizedOutput = strippedOuput;
        }
        return sanitizedOutput;
    }

    /**
     * Sanitizes specific AVoD messages.
     * It used by calling sanitize(<object>, <regex1>, <regex2>, ...)
     *
     * @param objectToSanitize either a string, or an object whose toString() is meaningful
     * @return a sanitized string, where the sensitive parts have been removed.
     */
    public static String sanitize_avod_message(final Object objectToSanitize) {
        return sanitize(objectToSanitize,
                "deviceID=[^&]*",
                "deviceId=[^&]*",
                "sprefix=[^&]*",
                "query=[^&]*",
                "bulkActions=[^&]*",
                "\"url\":\"http[^\"]*",
                "customer A[A-Z0-9]*",
                "pin=[^&]*",
                "customerId=[^&]+",
                "networkId=[^&]+",
                "\\((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\)",
                "phrase=[^&]+"
                );
    }

    /**
     * Toggles developer messages, entry/exit tracking and full exception output together.
     * Enabling also turns on tracing.
     *
     * @param enable <code>true</code> if you wish to turn on developer messages, <code>false</code> otherwise.
     */
    public static void setDevEnable(boolean enable) {
        // Enabling forces tracing on. Disabling leaves tracing as it was and only clears the three
        // flags below.
        if (enable) {
            sTracingEnabled = true;
        }
        sDevMessagesEnabled = enable;
        sShowEntryExitEnabled = enable;
        sShowFullExceptionsEnabled = enable;
        // The flags are set before this message. logf prints it at INFO whenever tracing is on, so
        // the disabling notice still appears.
        if(!enable) {
            DLog.logf("Disabling verbose internal logging");
        }else{
            DLog.logf("Enabled verbose internal logging");
        }
    }

    /**
     * Modify the DLog logging platform, ie. override the
     * output channel used to render log output.
     *
     * @param channel Output channel to render messages to.
     */
    public static void setOutputChannel(final OutputChannel channel) {
        // Assigned first, so the confirmation goes to the new channel; the channel's toString
        // fills the %s.
        sOutputChannel = channel;
        DLog.logf("Sending log output to: %s", channel);
    }


    /**
     * Sets the status of the automatic tag generation subsystem, ie.
     * when this is set messages will be tagged and prefixed based on the
     * caller's stack frame.  When this is disabled all messages share a single tag.
     *
     * @param reflectiveTagGeneration <code>true</code> to enable, <code>false</code> to disable.
     */
    public static void setReflectiveTagGeneration(boolean reflectiveTagGeneration) {
         // Takes effect from the next message. While on, every message skips the makeText fast
         // path and walks the stack.
         DLog.sReflectiveTagGenerationEnabled = reflectiveTagGeneration;
    }

    /**
     * Turns on or off the stripping of sensitive data.
     *
     * The logic to evaluate whether to strip the data or not is left to the caller.
     *
     * @param stripData true if you wish to force-strip the data, false otherwise
     */
    public static void setStripSensitiveData(final boolean stripData) {
        // Read at call time by maskString and by every sanitize overload.
        DLog.sStripSensitiveData = stripData;
    }

    /**
     * Enable or disable printing thread IDs at the beginning of each message.
     *
     * @param enable set <code>true</code> to enable IDs. <code>false</code> to disable.
     */
    public static void setThreadIdEnable(final boolean enable) {
        sShowThreadIdsEnabled = enable;
    }

    /**
     * Enable or disable printing timestamps at the beginning of each message.
     *
     * @param enable set <code>true</code> to enable timestamps. <code>false</code> to disable.
     */
    public static void setTimestampEnable(final boolean enable) {
        sShowTimestampsEnabled = enable;
    }

    /**
     * Toggles the state of the Android dLog message subsystem.
     *
     * @param enable <code>true</code> if you wish to turn on logging, <code>false</code> otherwise.
     */
    public static void setTracingEnable(final boolean enable) {
        sTracingEnabled = enable;
        // Only enabling is announced; a notice on disabling would be suppressed anyway.
        if (sTracingEnabled) {
            DLog.logf("Enabled debug output");
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded warning channel.
     *
     * @param message String message to post to warning channel.
     */
    public static void warnf(final String message) {
        if(sTracingEnabled) {
            // As with errorf, a single-argument call binds here, so this message is not formatted.
            sOutputChannel.print(Log.WARN, makeTag(), makeText("Warning: ", message));
        }
    }

    /**
     * Directly communicates rendered output to the dLog embedded warning channel.
     *
     * @param message Format-string message to post to warning channel.
     * @param args Variadic argument list to format against <code>message</code>.
     */
    public static void warnf(final String message, Object... args) {
        if(sTracingEnabled) {
            sOutputChannel.print(Log.WARN, makeTag(), makeText("Warning: ", String.format(message, args)));
        }
    }
}
