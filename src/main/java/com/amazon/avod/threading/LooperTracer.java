/*
 * Turns a Looper's message-dispatch log lines into Profiler traces by installing a Printer on the
 * looper, but only when the given trace level is enabled. Each line starting with ">" opens a
 * trace and each line starting with "<" closes it. The trace is named from the handler and
 * callback parsed out of the line. If trackServiceDispatcher has reflectively captured the
 * application's service map, a dispatch whose name contains "ServiceDispatcher" is bracketed by
 * two scans of every connection map. The first scan snapshots the existing connections, and the
 * second finds the first connection key added since then and appends it to the trace name. The
 * reflected connections field is resolved once and cached for all later scans.
 */
package com.amazon.avod.threading;

import android.app.Application;
import android.os.Looper;
import android.util.Printer;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Simple tracer to log each thread message to the provided trace level. It utilizes reflection to trace service connections between various components.
 */
public class LooperTracer {
    /**
     * Group 2 is the handler text inside the parentheses and group 3 is the callback token; any
     * trailing ": digits" is dropped. For example, "> Dispatching to Handler (H) {1a}
     * com.x.Task@5: 3" yields handler "H" and callback "com.x.Task@5".
     */
    private static final Pattern PATTERN =
            Pattern.compile(".+ (\\w+) to Handler \\((\\S+)\\) \\{\\w+\\} (\\S+)(: \\d+)?");
    private static final String PROFILED_RUNNABLE_CLASS_NAME = ProfiledRunnable.class.getName();
    private static final String SERVICE_DISPATCHER_STRING = "ServiceDispatcher";
    private static final String BEGIN_TRACE_STARTING_STRING = ">";
    private static final String END_TRACE_STARTING_STRING = "<";
    @VisibleForTesting
    static final String DEFAULT_TRACE_NAME = "Looper:dispatchMessage";
    
    @VisibleForTesting
    final Printer mPrinter = new TracePrinter();
    private final TraceLevel mLevel;
    /**
     * Stays null until trackServiceDispatcher succeeds, and null turns off all service-connection
     * scanning in println.
     */
    private Map<?, Map<?, ?>> mServices;
    /**
     * Snapshot of connection values taken when a ServiceDispatcher message begins; the end scan
     * checks against it to spot connections added during the dispatch.
     */
    private final Set<Object> mActiveConnections = new HashSet<>();
    /**
     * Resolved from the class of the first object scanned and reused for every later object.
     */
    private Field mConnectionsField;

    private LooperTracer(final TraceLevel level, final Looper looper) {
        mLevel = level;

        // When the level is disabled no printer is attached, so the returned tracer records
        // nothing.
        if (Profiler.isTraceLevelEnabled(level)) {
            looper.setMessageLogging(mPrinter);
        }
    }

    private void beginServiceDispatcher() {
        // Cleared first so the snapshot holds only connections that exist at the start of this
        // dispatch.
        mActiveConnections.clear();
        try {
            // Iterates while holding the service map's own monitor.
            synchronized (mServices) {
                final Collection<Map<?, ?>> maps = mServices.values();
                for (final Map<?, ?> map : maps) {
                    final Collection<?> del = map.values();
                    for (final Object ld : del) {
                        findConnectionField(ld);
                        final Map<?, ?> connections = (Map<?, ?>)mConnectionsField.get(ld);
                        mActiveConnections.addAll(connections.values());
                    }
                }
            }

        } catch (final SecurityException ex) {
            // Each failure is logged and swallowed, which may leave a partial snapshot; the
            // dispatch trace still begins.
            DLog.exceptionf(ex, "beginServiceDispatcher failed");
        } catch (final NoSuchFieldException ex) {
            DLog.exceptionf(ex, "beginServiceDispatcher failed");
        } catch (final IllegalAccessException ex) {
            DLog.exceptionf(ex, "beginServiceDispatcher failed");
        } catch (final ArrayIndexOutOfBoundsException ex) {
            DLog.exceptionf(ex, "beginServiceDispatcher failed");
        } catch (final IllegalArgumentException ex) {
            DLog.exceptionf(ex, "beginServiceDispatcher failed");
        }
    }

    /**
     * Disable tracing for the {@code looper}.
     * @param looper to disable tracing.
     */
    static void disableTracing(final Looper looper) {
        // Clears any printer on the looper, not only one installed by a LooperTracer.
        looper.setMessageLogging(null);
    }

    /**
     * Enable tracing using {@code level} for {@code looper}.
     * @param level to trace.
     * @param looper target to trace.
     * @return a {@code LooperTracer} object; tracing of the looper can be disabled via {@code disableTracing}.
     */
    public static LooperTracer enableTracing(final TraceLevel level, final Looper looper) {
        return new LooperTracer(level, looper);
    }

    /**
     * Returns the key of the first connection missing from the snapshot taken at begin, or null if
     * none is found or the scan fails.
     */
    private String endServiceDispatcher() {
        String trace = null;
        try {
            synchronized (mServices) {
                final Collection<Map<?, ?>> maps = mServices.values();
                // The label lets the first new connection end both loops at once.
                outer : for (final Map<?, ?> map : maps) {
                    final Collection<?> del = map.values();
                    for (final Object ld : del) {
                        findConnectionField(ld);
                        final Map<?, ?> connections = (Map<?, ?>)mConnectionsField.get(ld);
                        for (final Entry<?, ?> connection : connections.entrySet()) {
                            if (!mActiveConnections.contains(connection.getValue())) {
                                trace = connection.getKey().toString();
                                break outer;
                            }
                        }
                    }
                }
            }

        } catch (final SecurityException ex) {
            DLog.exceptionf(ex, "endServiceDispatcher failed");
        } catch (final IllegalArgumentException ex) {
            DLog.exceptionf(ex, "endServiceDispatcher failed");
        } catch (final NoSuchFieldException ex) {
            DLog.exceptionf(ex, "endServiceDispatcher failed");
        } catch (final ArrayIndexOutOfBoundsException ex) {
            DLog.exceptionf(ex, "endServiceDispatcher failed");
        } catch (final IllegalAccessException ex) {
            DLog.exceptionf(ex, "endServiceDispatcher failed");
        }
        return trace;
    }

    /**
     * Only the first call performs the reflective lookup, so the class of the first object decides
     * the field.
     */
    private void findConnectionField(final Object ld) throws SecurityException, NoSuchFieldException {
        if (mConnectionsField == null) {
            mConnectionsField = ld.getClass().getDeclaredField("mActiveConnections");
            mConnectionsField.setAccessible(true);
        }

    }

    /**
     * Keeps the single trace opened by a ">" line until the matching "<" line closes it.
     */
    private class TracePrinter implements Printer {
        private TraceKey mTraceKeyReference = null;

        private String getTraceName(@Nonnull final String handler, @Nonnull final String callback) {
            // A callback printed as "null" leaves only the handler, so (H, null) gives "H" and (H,
            // com.x.Task@5) gives "H:com.x.Task@5".
            if (!callback.equals("null")) {
                return handler + ":" + callback;
            }

            return handler;
        }

        private boolean shouldRecordTrace(@Nonnull final String callback) {
            // Don't record traced utilizing ProfiledRunnable as it can result in duplicate trace data,
            // ie: ProfiledRunnable will generate a trace along with this API for display data.
            return !callback.startsWith(PROFILED_RUNNABLE_CLASS_NAME);
        }

        @Override
        public void println(@Nullable final String message) {
            // Null or empty lines are ignored, so they neither open nor close a trace.
            if (!Strings.isNullOrEmpty(message)) {
                final boolean startTrace = message.startsWith(BEGIN_TRACE_STARTING_STRING);
                final boolean endTrace = message.startsWith(END_TRACE_STARTING_STRING);
                // Lines that do not match the pattern are still traced under the default name.
                String traceValue = DEFAULT_TRACE_NAME;
                final Matcher m = PATTERN.matcher(message);

                if (m.matches()) {
                    final String handler = m.group(2);
                    final String callback = m.group(3);
                    // Both the begin and end lines of a skipped message match and return here, so
                    // no trace key is left open.
                    if (!shouldRecordTrace(callback)) {
                        return;
                    }
                    traceValue = getTraceName(handler, callback);
                }
                // The service scan runs only when tracking is set up and the derived name contains
                // "ServiceDispatcher".
                final boolean tracingServices =
                        (mServices != null) && traceValue.contains(SERVICE_DISPATCHER_STRING);

                if (startTrace) {
                    // A second begin before an end throws IllegalStateException naming the trace
                    // that was never closed.
                    Preconditions.checkState(mTraceKeyReference == null, "Trace %s leaked",
                            mTraceKeyReference);

                    if (tracingServices) {
                        // The snapshot is taken before the trace starts, so reflection time is not
                        // counted in the trace.
                        beginServiceDispatcher();
                    }

                    mTraceKeyReference = Profiler.beginTrace(mLevel, traceValue);
                } else if (endTrace) {
                    if (tracingServices) {
                        traceValue += endServiceDispatcher();
                        Profiler.endTrace(mTraceKeyReference, traceValue);
                    } else {
                        Profiler.endTrace(mTraceKeyReference);
                    }

                    // Reset so that the next begin passes the leak check.
                    mTraceKeyReference = null;
                }
            }
        }
    }

    /**
     * Attach a service tracker for application. This allows for detecting service connections such that components
     * can track time attached to particular transitions respectively.
     * @param application to track.
     */
    public void trackServiceDispatcher(final Application application) {
        // Any reflection failure is logged and leaves mServices null, which turns off service
        // tracking.
        if (Profiler.isTraceLevelEnabled(mLevel)) {
            try {
                final Field loadedApkPackageField = Application.class.getField("mLoadedApk");
                loadedApkPackageField.setAccessible(true);
                final Object loadedApkObject = loadedApkPackageField.get(application);
                final Field servicesField = loadedApkObject.getClass().getDeclaredField("mServices");
                servicesField.setAccessible(true);
                // The outer map's values are maps, and each of their values must declare an
                // mActiveConnections map read later by the scans.
                mServices = (Map<?, Map<?, ?>>)servicesField.get(loadedApkObject);
            } catch (final SecurityException ex) {
                DLog.exceptionf(ex, "trackServiceDispatcher failed");
            } catch (final NoSuchFieldException ex) {
                DLog.exceptionf(ex, "trackServiceDispatcher failed");
            } catch (final IllegalAccessException ex) {
                DLog.exceptionf(ex, "trackServiceDispatcher failed");
            } catch (final IllegalArgumentException ex) {
                DLog.exceptionf(ex, "trackServiceDispatcher failed");
            }
        }
    }
}
