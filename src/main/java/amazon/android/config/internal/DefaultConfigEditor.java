/*
 * Implements ConfigEditor over one SharedPreferences instance, obtained from a memoized supplier
 * so the preferences are first fetched on first use rather than at construction. Each typed getter
 * falls back to the caller's default and logs when the read throws. The first read of any kind is
 * wrapped in a profiler trace labelled with the editor's name; a volatile flag then turns tracing
 * off. Setters write one key per edit and commit with apply. The String-taking setters parse first
 * and log instead of writing when parsing throws NumberFormatException.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

import javax.annotation.Nonnull;

public final class DefaultConfigEditor implements ConfigEditor {
    private final String mName;
    /**
     * Memoized, so the supplier passed in is invoked once, on the first read or write, and every
     * later call shares that SharedPreferences instance.
     */
    private final Supplier<SharedPreferences> mSharedPreferences;

    /**
     * Flag to prevent tracing every read.
     */
    volatile boolean mFirstReadComplete = false;

    public DefaultConfigEditor(@Nonnull final Supplier<SharedPreferences> sharedPreferences,
                               @Nonnull final String name) {
        mSharedPreferences = Suppliers.memoize(sharedPreferences);
        // The name only labels the first-read profiler trace; it does not select which preferences
        // file is used.
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * Handles an exception thrown while reading a value from storage.
     * @param e The exception
     * @param key The aberrant config key
     * @param defaultValue The value that will be returned instead
     */
    private void handleReadException(final Throwable e, final String key, final Object defaultValue) {
        // this is formatted through toString, and the key plus the default actually returned are
        // included, so one log line identifies which setting fell back and to what.
        Log.e(getClass().getSimpleName(), String.format("Exception %s caught in %s while reading secure storage for key=[%s]."
                + " Returning defaultValue=[%s].", e.getLocalizedMessage(), this, key, defaultValue));
    }

    /**
     * Handles an exception thrown while writing a value to storage.
     * @param e The exception
     * @param key The aberrant config key
     */
    private void handleWriteException(final Throwable e, final String key) {
        Log.e(getClass().getSimpleName(), String.format("Exception %s caught in %s while writing secure storage for key=[%s].",
                e.getLocalizedMessage(), this, key));
    }

    @Override
    public boolean contains(final String key) {
        // A trace is begun only while mFirstReadComplete is false. The flag is set in finally,
        // even when the read throws, so later reads pass a null trace key and skip profiling.
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().contains(key);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    @Override
    public Map<String, Object> getAll() {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        try {
            // Unchecked cast of the Map<String, ?> returned by SharedPreferences; values keep
            // their stored types, such as Boolean, Integer or String. Unlike the typed getters,
            // exceptions here are not caught.
            return (Map<String, Object>)getSharedPreferences().getAll();
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().getBoolean(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
            return defaultValue;
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }}

    @Override
    public float getFloatConfig(final String key, final float defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().getFloat(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
            return defaultValue;
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }}

    @Override
    public int getIntConfig(final String key, final int defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().getInt(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
            return defaultValue;
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }}

    @Override
    public long getLongConfig(final String key, final long defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().getLong(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
            return defaultValue;
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }}

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences.get();
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        try {
            // CachingConfigurationValue and EnumConfigurationValue read through this method. A key
            // holding an int written by setIntConfig throws ClassCastException here, and the
            // caller gets defaultValue.
            return mSharedPreferences.get().getString(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
            return defaultValue;
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    @Override
    public void remove(final String key) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.remove(key);
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after this call already sees the new value.
        editor.apply();
    }

    @Override
    public void setBooleanConfig(final String key, final String value) {
        try {
            // Boolean.parseBoolean does not throw. Any string other than "true" (ignoring case),
            // including null, stores false.
            setBooleanConfig(key, Boolean.parseBoolean(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setBooleanConfig(final String key, final boolean value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void setFloatConfig(final String key, final float value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    @Override
    public void setFloatConfig(final String key, final String value) {
        try {
            // Example: "1.5" stores 1.5f, while "abc" throws NumberFormatException, which is
            // logged, and the previous value is left in place.
            setFloatConfig(key, Float.parseFloat(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setIntConfig(final String key, final int value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public void setIntConfig(final String key, final String value) {
        try {
            // Integer.parseInt("12") stores 12. "12.0", or a value beyond int range such as
            // "3000000000", fails and leaves the stored value unchanged.
            setIntConfig(key, Integer.parseInt(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setLongConfig(final String key, final long value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public void setLongConfig(final String key, final String value) {
        try {
            // Long.parseLong accepts the full long range, so "3000000000" is stored here, but
            // decimal strings still fail and are only logged.
            setLongConfig(key, Long.parseLong(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setStringConfig(final String key, final String value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public String toString() {
        // Formats the supplier wrapper rather than the preferences' contents. This string is what
        // the read and write error logs show for the store.
        return String.format("Prefs[%s]", mSharedPreferences);
    }
}
