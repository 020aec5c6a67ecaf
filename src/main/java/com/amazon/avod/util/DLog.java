package com.amazon.avod.util;

import com.google.common.base.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * DLog provides a centralized set of logging methods for debugging.
 */
public class DLog {
    /** Default log prefix for the whole app, displayed first for all output */
    private static final String LOG_TAG_BASE = "AmazonVideo";
    /** Default log prefix, displayed second for all output */
    private static final String LOG_TAG_PREFIX = LOG_TAG_BASE + ".";

    private static final boolean ENTRY_EXIT_DEFAULT = false;
    private static final boolean REFLECTIVE_TAG_GENERATION_DEFAULT = false;
    private static final boolean THREAD_IDS_DEFAULT = false;
    private static final boolean TIMESTAMPS_DEFAULT = false;
    private static final boolean TRACING_DEFAULT = true;
    private static final boolean DEV_MESSAGES_DEFAULT = false;
    private static final boolean STRIP_SENSITIVE_DATA_DEFAULT = true;
    private static final boolean FULL_EXCEPTIONS_DEFAULT = false;

    /**
     * Defaults for the switches below. resetToDefaults never reads ENTRY_EXIT_DEFAULT or
     * FULL_EXCEPTIONS_DEFAULT; it restores those two through setDevEnable, so they follow
     * DEV_MESSAGES_DEFAULT.
     */
    private static final String AMAZON_PREFIX = "com.amazon.";

    /**
     * Passing this to sanitize(Object, int) keeps no characters, so the result is only "...".
     */
    public static final int IMAGE_URL_SANITIZED_PREFIX_LENGTH = 0;
    /**
     * Default number of leading characters sanitize keeps. It is further capped at half the
     * string's length, so a 30-character value keeps 15.
     */
    private static final int DEFAULT_SANITIZED_PREFIX_LENGTH = 40;

    private static final boolean TRACING_SUPPORTED = true;

    /**
     * Implementations of this interface define where log output goes.
     */
    public interface OutputChannel {

        /**
         * priority is an android.util.Log level such as VERBOSE or ERROR. Implementations may
         * ignore it, as SYSTEM_OUT and NO_OP do.
         */
        public abstract void print(int priority, String tag, String message);
    }

    /** Logs to the Android logger. */
    public static final OutputChannel ANDROID_LOG = new OutputChannel () {
        @Override
        public void print(final int priority, final String tag, final String message) {
            android.util.Log.println(priority, tag, message);
        }

        @Override
        public String toString() {
            return "Android logger";
        }
    };

    /** Logs to the System console. */
    public static final OutputChannel SYSTEM_OUT = new OutputChannel () {
        @Override
        public void print(final int priority, final String tag, final String message) {
            // The priority is dropped; only the tag and message reach the console.
            System.out.println(tag + ": " + message);
        }

        @Override
        public String toString() {
            return "standard output console";
        }
    };

    /** Output nowhere */
    public static final OutputChannel NO_OP = new OutputChannel () {
        @Override
        public void print(final int priority, final String tag, final String message) {
        }

        @Override
        public String toString() {
            return "no-op";
        }
    };

    private static final OutputChannel OUTPUT_CHANNEL_DEFAULT = ANDROID_LOG;

    /**
     * sTracingEnabled gates every logging method, so turning it off silences all output regardless
     * of the other switches.
     */
    private static OutputChannel sOutputChannel = OUTPUT_CHANNEL_DEFAULT;
    private static boolean sTracingEnabled = TRACING_DEFAULT;
    private static boolean sDevMessagesEnabled = DEV_MESSAGES_DEFAULT;
    private static boolean sShowEntryExitEnabled = ENTRY_EXIT_DEFAULT;
    private static boolean sReflectiveTagGenerationEnabled = REFLECTIVE_TAG_GENERATION_DEFAULT;
    private static boolean sShowThreadIdsEnabled = THREAD_IDS_DEFAULT;
    private static boolean sShowTimestampsEnabled = TIMESTAMPS_DEFAULT;
    private static boolean sShowFullExceptionsEnabled = FULL_EXCEPTIONS_DEFAULT;
    private static boolean sStripSensitiveData = STRIP_SENSITIVE_DATA_DEFAULT;

    /**
     * Displays entry to the current method. Format: {@code ENTER: method-signature}.
     */
    public static void enterf() {
        // Entry lines need both switches, and setDevEnable(true) turns both on. stackFrame(1) is
        // the method that called enterf and stackFrame(2) is its caller.
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2)));
        }
    }

    /**
     * Displays entry to the current method and optional notes. Format:
     * {@code ENTER: method-signature, note}.
     *
     * @param note
     *            Arbitrary string that will be appended at the end of the output line.
     */
    public static void enterf(final String note) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ",
                    note));
        }
    }

    /**
     * Displays entry to the current method and optional formatted note. Format:
     * {@code ENTER: method-signature notefmt}.
     *
     * @param fmt
     *            Supports any format flags accepted by {@link String#format(String, Object...)}.
     * @param object
     *            Objects to be inserted into the format string.
     */
    public static void enterf(final String fmt, final Object object) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ",
                    String.format(fmt, object)));
        }
    }

    /**
     * Displays entry to the current method and optional formatted note. Format:
     * {@code ENTER: method-signature notefmt}.
     *
     * @param fmt
     *            Supports any format flags accepted by {@link String#format(String, Object...)}.
     * @param object1
     *            Objects to be inserted into the format string.
     * @param object2
     *            Objects to be inserted into the format string.
     */
    public static void enterf(final String fmt, final Object object1, final Object object2) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ",
                    String.format(fmt, object1, object2)));
        }
    }

    /**
     * Displays entry to the current method and optional formatted note. Format:
     * {@code ENTER: method-signature notefmt}.
     *
     * @param fmt
     *            Supports any format flags accepted by {@link String#format(String, Object...)}.
     * @param object1
     *            Objects to be inserted into the format string.
     * @param object2
     *            Objects to be inserted into the format string.
     * @param object3
     *            Objects to be inserted into the format string.
     */
    public static void enterf(final String fmt, final Object object1, final Object object2, final Object object3) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("ENTER: ", stackFrame(1), " from ", stackFrame(2), ": ",
                    String.format(fmt, object1, object2, object3)));
        }
    }

    /**
     * Displays exit from the current method. Format: {@code LEAVE: method-signature}.
     */
    public static void leavef() {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            // Unlike enterf, exit lines name only the method being left, not its caller.
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1)));
        }
    }

    /**
     * Displays exit from the current method and optional notes. Format:
     * {@code LEAVE: method-signature, note}.
     *
     * @param note
     *            Arbitrary string that will be appended at the end of the output line.
     */
    public static void leavef(final String note) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ", note));
        }
    }

    /**
     * Displays exit from the current method and optional formatted note. Format:
     * {@code LEAVE: method-signature notefmt}.
     *
     * @param fmt
     *            Supports any format flags accepted by {@link String#format(String, Object...)}.
     * @param object
     *            Objects to be inserted into the format string.
     */
    public static void leavef(final String fmt, final Object object) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ", String.format(fmt, object)));
        }
    }

    /**
     * Displays exit from the current method and optional formatted note. Format:
     * {@code LEAVE: method-signature notefmt}.
     *
     * @param fmt
     *            Supports any format flags accepted by {@link String#format(String, Object...)}.
     * @param object1
     *            Objects to be inserted into the format string.
     * @param object2
     *            Objects to be inserted into the format string.
     */
    public static void leavef(final String fmt, final Object object1, final Object object2) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ",
                    String.format(fmt, object1, object2)));
        }
    }

    /**
     * Displays exit from the current method and optional formatted note. Format:
     * {@code LEAVE: method-signature notefmt}.
     *
     * @param fmt
     *            Supports any format flags accepted by {@link String#format(String, Object...)}.
     * @param object1
     *            Objects to be inserted into the format string.
     * @param object2
     *            Objects to be inserted into the format string.
     * @param object3
     *            Objects to be inserted into the format string.
     */
    public static void leavef(final String fmt, final Object object1, final Object object2, final Object object3) {
        if (sTracingEnabled && sShowEntryExitEnabled) {
            sOutputChannel.print(android.util.Log.VERBOSE, makeTag(), makeText("LEAVE: ", stackFrame(1), ": ",
                    String.format(fmt, object1, object2, object3)));
        }
    }

    /**
     * Logs the message at Info level, along with data about the current thread
     * and stack frame.
     */
    public static void logf(final String message) {
        if (sTracingEnabled) {
            // makeTag and makeText must be called directly from here, because both count stack
            // frames from this method to find the caller.
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(message));
        }
    }

    /**
     * Logs the message at Info level, along with data about the current thread
     * and stack frame.
     */
    public static void logf(final String fmt, final Object object) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(String.format(fmt, object)));
        }
    }

    /**
     * Logs the message at Info level, along with data about the current thread
     * and stack frame.
     */
    public static void logf(final String fmt, final Object object1, final Object object2) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(String.format(fmt, object1, object2)));
        }
    }

    /**
     * Logs the message at Info level, along with data about the current thread
     * and stack frame.
     */
    public static void logf(final String fmt, final Object object1, final Object object2, final Object object3) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(String.format(fmt, object1, object2, object3)));
        }
    }

    /**
     * Logs the message at Info level, along with data about the current thread
     * and stack frame.
     */
    public static void logf(final String fmt, final Object object1, final Object object2, final Object object3, final Object object4) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(String.format(fmt, object1, object2, object3, object4)));
        }
    }

    /**
     * Logs the message at Info level, along with data about the current thread
     * and stack frame.
     */
    public static void logf(final String fmt, final Object object1, final Object object2, final Object object3, final Object object4, final Object object5) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(String.format(fmt, object1, object2, object3, object4, object5)));
        }
    }

    /**
     * Same as the other logf overloads, with six format arguments.
     */
    public static void logf(
            final String fmt,
            final Object object1,
            final Object object2,
            final Object object3,
            final Object object4,
            final Object object5,
            final Object object6) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(String.format(fmt, object1, object2, object3, object4, object5,
                    object6)));
        }
    }

    /**
     * Same as the other logf overloads, with seven format arguments.
     */
    public static void logf(final String fmt, final Object object1, final Object object2, final Object object3,
            final Object object4, final Object object5, final Object object6, final Object object7) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.INFO, makeTag(), makeText(String.format(fmt, object1, object2, object3, object4, object5,
                    object6, object7)));
        }
    }

    /**
     * Logged at WARN with a "Warning: " prefix. Only the tracing switch applies, not dev messages.
     */
    public static void warnf(final String message) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.WARN, makeTag(), makeText("Warning: ", message));
        }
    }

    /**
     * The varargs array becomes String.format's argument list. A format with more specifiers than
     * supplied values throws MissingFormatArgumentException.
     */
    public static void warnf(final String fmt, final Object... object) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.WARN, makeTag(), makeText("Warning: ", String.format(fmt, object)));
        }
    }

    /**
     * Logged at ERROR with an "ERROR: " prefix whenever tracing is on.
     */
    public static void errorf(final String message) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.ERROR, makeTag(), makeText("ERROR: ", message));
        }
    }

    public static void errorf(final String fmt, final Object... object) {
        if (sTracingEnabled) {
            sOutputChannel.print(android.util.Log.ERROR, makeTag(), makeText("ERROR: ", String.format(fmt, object)));
        }
    }

    /**
     * Logs a new exception occurrence. Format: {@code EXCEPTION $class in $method: $message},
     * or the full class name, localized message and stack trace when full exceptions are enabled.
     *
     * @param exception
     *            Exception instance to display the message from.
     */
    @Deprecated
    public static void exceptionf(final Throwable exception) {
        if (sTracingEnabled) {
            // The tag is computed once so the header line and every stack line share it. makeTag
            // must run in this method for its frame count to reach the caller.
            String tag = makeTag();

            // Full mode prints the qualified class name and localized message, then one ERROR line
            // per stack frame. Compact mode prints the simple class name, the calling method and
            // getMessage().
            if (sShowFullExceptionsEnabled) {
                sOutputChannel.print(android.util.Log.ERROR, tag, makeText("EXCEPTION: ", exception.getClass().getName(), " ",
                        exception.getLocalizedMessage()));
                logFullExceptionStackTrace(tag, exception);
            } else {
                sOutputChannel.print(android.util.Log.ERROR, tag, makeText("EXCEPTION ", exception.getClass().getSimpleName(), " in ",
                                stackFrame(1), ": ", exception.getMessage()));
            }
        }
    }

    /**
     * Same as {@link #exceptionf(Throwable)} but also accepts a custom message.
     *
     * @param exception
     *            Exception instance to display the message from.
     * @param fmt
     *            Message to display after the exception data.
     * @param object
     *            Objects to be inserted into the format string.
     */
    public static void exceptionf(final Throwable exception, final String fmt, final Object... object) {
        if (sTracingEnabled) {
            String tag = makeTag();

            if (sShowFullExceptionsEnabled) {
                // fmt is formatted before anything is printed, so a malformed format throws with
                // no partial output.
                sOutputChannel.print(android.util.Log.ERROR, tag, makeText("EXCEPTION: ", String.format(fmt, object), ": ", exception.getClass()
                                .getName(), " ", exception.getLocalizedMessage()));
                logFullExceptionStackTrace(tag, exception);
            } else {
                sOutputChannel.print(android.util.Log.ERROR, tag, makeText("EXCEPTION ", exception.getClass().getSimpleName(), " in ",
                                stackFrame(1), ": ", String.format(fmt, object), ": ", exception.getMessage()));
            }
        }
    }

    /**
     * Prints one line per frame of this exception only; getStackTrace does not include the cause
     * chain. An empty trace prints nothing.
     */
    private static void logFullExceptionStackTrace(final @Nonnull String logTag, final @Nonnull Throwable exception) {
        final StackTraceElement[] stackTrace = exception.getStackTrace();
        for (final StackTraceElement element : stackTrace) {
            sOutputChannel.print(android.util.Log.ERROR, logTag, makeText(element));
        }
    }

    /**
     * Prints a long string in chunks of at most 100 characters, each prefixed with the given
     * text and the chunk's character range.
     *
     * @param fmt
     *            Prefix prepended to each chunk; it becomes part of the format string.
     * @param string
     *            String to print to the debug output.
     */
    public static void logHugeString(final String fmt, final String string) {
        if (sTracingEnabled) {
            final int maxLength = 100;
            // string must not be null, since its length is read before anything is printed.
            final int length = string.length();
            // fmt becomes part of the format string, so any % in it is read as a specifier; write
            // %% for a literal percent.
            final String format = fmt.concat("[%d-%d): %s");
            final String tag = makeTag();
            int begin = 0;

            // The loop runs at least once, so an empty string still prints one line with range
            // [0-0). A 250-character string prints [0-100), [100-200) and [200-250).
            while (true) {
                final int end = Math.min(length, begin + maxLength);

                String message = String.format(
                        format,
                        begin,
                        end,
                        string.substring(begin, end));

                sOutputChannel.print(android.util.Log.DEBUG, tag, makeText(message));

                // Stopping on end == length, rather than looping while begin < length, is what
                // gives the empty string its single line.
                if (end == length) {
                    break;
                }

                begin = end;
            }
        }
    }

    public static boolean isDevEnabled() {
        return sDevMessagesEnabled;
    }

    public static boolean isReflectiveTagGenerationEnabled() {
        return sReflectiveTagGenerationEnabled;
    }

    /**
     * An on/off switch for stripping information that may be sensitive from log messages.
     *
     * By default, stripping sensitive data is on, and the only way to turn it off is for it to be explicitly turned off.
     */
    public static boolean isStripSensitiveDataEnabled() {
        return sStripSensitiveData;
    }

    public static boolean isThreadIdEnabled() {
        return sShowThreadIdsEnabled;
    }

    public static boolean isTimestampEnabled() {
        return sShowTimestampsEnabled;
    }

    public static boolean isTracingEnabled() {
        return sTracingEnabled;
    }

    /**
     * setTracingEnable runs last, so its value is the one left behind even if an earlier setter
     * turned tracing on. The announcements from setOutputChannel and setDevEnable print only if
     * tracing was already on.
     */
    public static void resetToDefaults() {
        setOutputChannel(OUTPUT_CHANNEL_DEFAULT);
        setDevEnable(DEV_MESSAGES_DEFAULT);
        setStripSensitiveData(STRIP_SENSITIVE_DATA_DEFAULT);
        setReflectiveTagGeneration(REFLECTIVE_TAG_GENERATION_DEFAULT);
        setThreadIdEnable(THREAD_IDS_DEFAULT);
        setTimestampEnable(TIMESTAMPS_DEFAULT);
        setTracingEnable(TRACING_DEFAULT);
    }

    /**
     * Logs the message at Debug level, only when both dev messages and tracing are enabled.
     */
    public static void devf(final String fmt) {
        // Tracing is still checked because setTracingEnable(false) can turn it off after
        // setDevEnable(true) without clearing dev messages.
        if (sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(android.util.Log.DEBUG, makeTag(), makeText(fmt));
        }
    }

    /**
     * Logs the message at Debug level, only when both dev messages and tracing are enabled.
     */
    public static void devf(final String fmt, final Object object) {
        if (sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(android.util.Log.DEBUG, makeTag(), makeText(String.format(fmt, object)));
        }
    }

    /**
     * Logs the message at Debug level, only when both dev messages and tracing are enabled.
     */
    public static void devf(final String fmt, final Object object1, final Object object2) {
        if (sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(android.util.Log.DEBUG, makeTag(), makeText(String.format(fmt, object1, object2)));
        }
    }

    /**
     * Logs the message at Debug level, only when both dev messages and tracing are enabled.
     */
    public static void devf(final String fmt, final Object object1, final Object object2, final Object object3) {
        if (sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(android.util.Log.DEBUG, makeTag(), makeText(String.format(fmt, object1, object2, object3)));
        }
    }

    /**
     * Logs the message at Debug level, only when both dev messages and tracing are enabled.
     */
    public static void devf(final String fmt, final Object object1, final Object object2, final Object object3, final Object object4) {
        if (sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(android.util.Log.DEBUG, makeTag(), makeText(String.format(fmt, object1, object2, object3, object4)));
        }
    }

    /**
     * Logs the message at Debug level, only when both dev messages and tracing are enabled.
     */
    public static void devf(
            final String fmt,
            final Object object1,
            final Object object2,
            final Object object3,
            final Object object4,
            final Object object5) {

        if (sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(android.util.Log.DEBUG,
                            makeTag(),
                            makeText(String.format(fmt, object1, object2, object3, object4, object5)));
        }
    }

    /**
     * Logs the message at Debug level, only when both dev messages and tracing are enabled.
     */
    public static void devf(
            final String fmt,
            final Object object1,
            final Object object2,
            final Object object3,
            final Object object4,
            final Object object5,
            final Object object6) {
        if (sDevMessagesEnabled && sTracingEnabled) {
            sOutputChannel.print(android.util.Log.DEBUG, makeTag(), makeText(String.format(fmt, object1, object2, object3, object4, object5,
                    object6)));
        }
    }

    /**
     * Turns on & off dev messages, entry/exit messages and full exception output. This setting
     * defaults to off.
     *
     * @param enabled
     *            Whether dev messages will be shown in the log.
     */
    public static void setDevEnable(final boolean enabled) {
        if (enabled) {
            // If dev is enabled, tracing must also be enabled
            sTracingEnabled = true;
        }
        // Dev messages, entry/exit lines and full exception output always change together, and no
        // other setter changes the latter two. Turning dev off leaves tracing as it is.
        sDevMessagesEnabled = enabled;
        sShowEntryExitEnabled = enabled;
        sShowFullExceptionsEnabled = enabled;

        // The announcement runs after the flags change and prints only while tracing is on.
        if (!enabled) {
            logf("Disabling verbose internal logging");
        } else {
            logf("Enabled verbose internal logging");
        }
    }

    /**
     * Specifies where log output is to be sent.
     */
    public static void setOutputChannel(final OutputChannel outputChannel) {
        // Assigned before logging so the announcement goes to the new channel. outputChannel must
        // be non-null while tracing is on, because the logf below calls print on it.
        sOutputChannel = outputChannel;
        logf("Sending log output to: %s", outputChannel);
    }

    /**
     * Use reflection to generate tags for each DLog message instead of using the default tag.
     *
     * The generated tag is the default prefix followed by the fourth dot-separated segment of the
     * calling class's name, and each message is prefixed with the calling method.
     *
     * Reflective tag generation is not enabled by default.
     *
     * @param standard
     *            Whether each message should use reflection to produce an appropriate tag.
     */
    public static void setReflectiveTagGeneration(final boolean standard) {
        sReflectiveTagGenerationEnabled = standard;
    }

    /**
     * Enables on/off the stripping of information that could potentially be sensitive in some way.
     * Disabling this will prevent that stripping process from occurring.
     *
     * By default, stripping sensitive data is on, and the only way to turn it off is for it to be explicitly turned off.
     *
     * @param shouldStripSensitiveData Whether sensitive data should be stripped from the logs.
     */
    public static void setStripSensitiveData(final boolean shouldStripSensitiveData) {
        sStripSensitiveData = shouldStripSensitiveData;
    }

    /**
     * Prepends tags generated with Thread.currentThread().getId() to debug messages before they
     * are printed to the log stream.
     *
     * @param enabled
     *            Whether the thread ID should be prepended to the log message.
     */
    public static void setThreadIdEnable(final boolean enabled) {
        sShowThreadIdsEnabled = enabled;
    }

    /**
     * Turns on & off time stamps. The time stamp is placed before the thread ID. This setting
     * defaults to off.
     *
     * @param enabled
     *            Whether messages should be timestamped with the time the log method was called.
     */
    public static void setTimestampEnable(final boolean enabled) {
        sShowTimestampsEnabled = enabled;
    }

    /**
     * Enables on/off switch for tracing. This setting defaults to on. Note that devf-marked
     * messages additionally require dev messages to be enabled.
     *
     * @param enabled
     *            Whether tracing is enabled.
     * @see #setDevEnable to turn on entry/exit messages and expanded exception messages.
     */
    public static void setTracingEnable(final boolean enabled) {
        // Assigned first so the announcement passes the tracing check. Disabling prints nothing.
        sTracingEnabled = enabled;
        if (enabled) {
            logf("Enabled debug output");
        }
    }

    /**
     * A 100-character value keeps min(40, 50) = 40 characters plus "...", and a 10-character value
     * keeps 5.
     */
    public static String sanitize(final Object object) {
        return sanitize(object, DEFAULT_SANITIZED_PREFIX_LENGTH);
    }

    /**
     * null yields null rather than the string "null". With stripping off the full toString() is
     * returned. With it on, at most half the text survives, so a one-character value becomes just
     * "...".
     */
    public static String sanitize(final Object object, final int prefixLength) {
        String result = object != null ? object.toString() : null;
        if (sStripSensitiveData && object != null) {
            final String stringObj = object.toString();
            result = stringObj.substring(0, Math.min(prefixLength, stringObj.length() / 2)) + "...";
        }
        return result;
    }

    /**
     * Each entry is a regular expression applied with replaceAll in the given order, so later
     * patterns see earlier <REMOVED> markers. null stays null. With stripping off, or with no
     * patterns, toString() is returned unchanged.
     */
    public static String sanitize(final Object object, final String... regExps) {
        String result = object != null ? object.toString() : null;
        if (sStripSensitiveData && object != null) {
            result = object.toString();
            for (final String regExp : regExps) {
                result = result.replaceAll(regExp, "<REMOVED>");
            }
        }
        return result;
    }

    /**
     * Each key pattern removes the key together with its value up to the next '&', so
     * a=1&pin=1234&b=2 becomes a=1&<REMOVED>&b=2. Matching is case-sensitive, hence both deviceID
     * spellings. Patterns ending in + leave a key with an empty value untouched. The address
     * pattern matches only dotted quads inside literal parentheses.
     */
    public static String sanitize_avod_message(final Object object) {
        return DLog.sanitize(object,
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
                "phrase=[^&]+");
    }

    /**
     * A special version of {@link Object#toString()} that will mask secure data
     * while stripping sensitive data is enabled.
     */
    public static final String maskString(final Object object) {
        // Unlike sanitize, null becomes the string "null". Only an empty String passes through
        // unmasked. Any other value, including a non-String whose toString() is empty, becomes the
        // fixed mask while stripping is on.
        if (object == null) {
            return "null";
        }

        // special case for empty string
        if (object instanceof String && Objects.equal(object, "")) {
            return "";
        }

        return isStripSensitiveDataEnabled() ? "xxaivxx" : object.toString();
    }

    /**
     * Creates a log tag.
     */
    private static String makeTag() {
        // Frame 0 is this method, 1 the DLog method that called it, and 2 the code that called
        // that method. The tag uses the fourth dot-separated segment of that class name, so
        // a.b.c.util.Foo gives AmazonVideo.util. A class name with fewer than four segments has no
        // such element, and the index throws.
        return sReflectiveTagGenerationEnabled ? LOG_TAG_PREFIX + new Throwable().getStackTrace()[2].getClassName().split("\\.", 0)[3]
                : LOG_TAG_BASE;
    }

    /**
     * Appends the elements with no separator. Nested Object arrays are flattened recursively, byte
     * arrays become hex and null becomes "null". Other primitive arrays fall through to their own
     * toString().
     */
    private static void addFlattenedArray(final StringBuilder sb, final Object[] array)
    {
        for (final Object o : array) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof byte[]) {
                addHexString(sb, (byte[])o);
            } else if (o instanceof Object[]) {
                addFlattenedArray(sb, (Object[])o);
            } else {
                sb.append(o.toString());
            }
        }
    }

    private static void addHexString(final StringBuilder sb, final byte[] bytes)
    {
        for ( int i = 0; i < bytes.length; ++i) {
            // Masking with 0xff maps a negative byte into 0-255, so -1 becomes 255 and prints as
            // ff.
            final int  b = bytes[i] & 0xff;

            // toHexString drops leading zeros, so 5 would print as a single digit. Padding keeps
            // every byte two digits wide, giving 05.
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
    }

    /**
     * Creates a log message.
     */
    private static String makeText(final Object ... args) {
        String result;
        // Fast path: with no prefixes and a single non-array argument, String.valueOf is used and
        // the builder is skipped. A null argument prints as "null" on either path.
        if (!sReflectiveTagGenerationEnabled && !sShowTimestampsEnabled && !sShowThreadIdsEnabled && args.length == 1 && !(args[0] instanceof byte[]) && !(args[0] instanceof Object[])) {
            result = String.valueOf(args[0]);
        } else {
            final StringBuilder sb = new StringBuilder(512);
            if (sReflectiveTagGenerationEnabled) {
                // Offset 2 skips makeText and the public logging method. It names the user's
                // method only when makeText is called directly by that method.
                sb.append(stackFrame(2)).append(": ");
            }
            if (sShowTimestampsEnabled) {
                // A new SimpleDateFormat is made per call because instances are not thread-safe.
                // Locale.US fixes the digits used.
                sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss: ", Locale.US).format(new Date()));
            }
            if (sShowThreadIdsEnabled) {
                sb.append("T").append(Thread.currentThread().getId()).append(": ");
            }
            addFlattenedArray(sb, args);
            result = sb.toString();
        }
        return result;
    }

    /**
     * Formats a readable, short stack frame string in the form ClassName.methodName.
     *
     * An offset of 0 points to the DLog method that called stackFrame, 1 to that method's
     * caller, and so on; offsets past the end of the stack resolve to its last frame.
     *
     * @param ofs
     *            The number of frames to rewind up the stack.
     */
    private static String stackFrame(final int ofs) {
        // With 5 frames and ofs 10, i is clamped to 3 and trace[4], the last frame, is returned.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // Keep the index within the trace after skipping this method's own frame
        int i = Math.min(ofs, trace.length - 2);
        // Account for this method
        return prettify(trace[i + 1]);
    }

    /**
     *
     * @param elem
     *            Stack trace element to convert.
     * @return Stack frame from the given element.
     */
    private static String prettify(final StackTraceElement elem) {
        // Keeps only the simple class name. A nested class keeps its $ part, so
        // a.b.Outer$Inner.run becomes Outer$Inner.run.
        String[] classSplit = elem.getClassName().split("\\.");

        return classSplit[classSplit.length - 1] + "." + elem.getMethodName();
    }
}
