/*
 * Read-only ConfigEditor over SharedPreferences that are fetched lazily from a memoized supplier.
 * Every typed getter goes through getStringConfig: the default is turned into a string, the stored
 * string is read, and the result is parsed back, with parse failures logged and answered with the
 * default. Each read method starts a profiler trace only while mFirstReadComplete is false, and
 * every read sets it in a finally block, so only the first read is traced. All setters and remove
 * throw UnsupportedOperationException.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.content.SharedPreferences;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * This implementation of {@link ConfigEditor} accesses config data stored in the user's SharedPreferences and provides
 * access to get those settings only.
 *
 */
public class ServerConfigEditor implements ConfigEditor
{
    /**
     * Memoized, so the wrapped supplier is asked only once and every later read uses the same
     * SharedPreferences instance.
     */
    private final Supplier<SharedPreferences> mSharedPrefSupplier;

    /**
     * Volatile, so once any thread finishes a read, other threads see the flag and stop starting
     * first-read traces.
     */
    volatile boolean mFirstReadComplete = false;

    ServerConfigEditor(final Supplier<SharedPreferences> sharedPrefSupplier) {
        mSharedPrefSupplier = Suppliers.memoize(sharedPrefSupplier);
    }

    /**
     * Logs an error that wraps the given NumberFormatException, indicating that the String value read for the given
     * key is not a valid number.
     */
    private void handleParseException(final NumberFormatException e, final String key, final Object defaultValue) {
        // The message includes this, which prints through toString as Prefs[...] naming the
        // supplier.
        DLog.errorf(String.format("%s Exception %s caught in %s while parsing key=[%s] from a string. "
                + "Returning defaultValue=[%s].",
                                  getClass().getSimpleName(),
                                  e.getLocalizedMessage(),
                                  this,
                                  key,
                                  defaultValue));
    }

    @Override
    public boolean contains(final String key) {
        TraceKey trace = null;
        // After the first read has finished, trace stays null for every later call.
        if (!mFirstReadComplete) {
            trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            return mSharedPrefSupplier.get().contains(key);
        } finally {
            Profiler.endTrace(trace);
            // The flag is set in finally, so a read that throws still counts as the first read.
            mFirstReadComplete = true;
        }
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public Map<String, Object> getAll()
    {
        TraceKey trace = null;
        if (!mFirstReadComplete) {
            trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // SharedPreferences.getAll returns Map<String, ?>; the unchecked cast lets subclasses
            // merge other entries into the result.
            return (Map<String, Object>) getSharedPreferences().getAll();
        } finally {
            Profiler.endTrace(trace);
            mFirstReadComplete = true;
        }
    }

    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultValue) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a stored "yes"
        // or "1" reads as false rather than as the default.
        return Boolean.parseBoolean(getStringConfig(key, Boolean.toString(defaultValue)));
    }

    @Override
    public float getFloatConfig(final String key, final float defaultValue)
    {
        TraceKey trace = null;
        if (!mFirstReadComplete) {
            trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // On the first read the flag is still false when getStringConfig runs, so both this
            // method and getStringConfig start a trace, and each ends its own.
            return Float.parseFloat(getStringConfig(key, Float.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            // For example a stored "1.5x" throws here; the error is logged and the default is
            // returned after finally has run.
            handleParseException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(trace);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }

    @Override
    public int getIntConfig(final String key, final int defaultValue)
    {
        TraceKey trace = null;
        if (!mFirstReadComplete) {
            trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // A stored "42" gives 42, while "42.0" or "3000000000" (past the int range) throws and
            // gives the default.
            return Integer.parseInt(getStringConfig(key, Integer.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(trace);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }

    @Override
    public long getLongConfig(final String key, final long defaultValue)
    {
        TraceKey trace = null;
        if (!mFirstReadComplete) {
            trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // Values past the long range, or with a decimal point, throw and fall back to the
            // default.
            return Long.parseLong(getStringConfig(key, Long.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(trace);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPrefSupplier.get();
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue)
    {
        TraceKey trace = null;
        if (!mFirstReadComplete) {
            trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            final String value;
            try {
                // SharedPreferences.getString throws ClassCastException when the key holds a
                // non-string value, for example one written with putInt.
                value = mSharedPrefSupplier.get().getString(key, defaultValue);
            } catch (final Exception e) {
                handleReadException(e, key, defaultValue);
                // Returning from inside the try still runs the outer finally, so the trace is
                // ended and the flag set on this path too.
                return defaultValue;
            }
            return value;
        } finally {
            Profiler.endTrace(trace);
            mFirstReadComplete = true;
        }
    }

    /**
     * Protected, so subclasses can log their own read failures in the same format;
     * getClass().getSimpleName() names the runtime subclass.
     */
    protected void handleReadException(final Throwable e, final String key, final Object defaultValue) {
        DLog.errorf(String.format("%s Exception %s caught in %s while reading secure storage for key=[%s]. "
                + "Returning defaultValue=[%s].",
                                  getClass().getSimpleName(),
                                  e.getLocalizedMessage(),
                                  this,
                                  key,
                                  defaultValue));
    }

    @Override
    public void remove(final String key) {
        // Every mutating method in this class throws the same exception, so callers can only read
        // through this editor.
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setBooleanConfig(final String key, final boolean value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setBooleanConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setFloatConfig(final String key, final float value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setFloatConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setIntConfig(final String key, final int value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setIntConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setLongConfig(final String key, final long value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setLongConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setStringConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public String toString() {
        // Prints the memoized supplier, not the stored preferences, so log lines do not dump
        // config contents.
        return String.format("Prefs[%s]", mSharedPrefSupplier);
    }
}
