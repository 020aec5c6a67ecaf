/*
 * Reads and writes typed settings in one SharedPreferences store, which the supplier provides on
 * first access and which is then reused. Typed getters start from the caller's default and keep it
 * if the read throws, logging the failure through handleReadException. Typed setters write through
 * an Editor with apply(). Their String overloads parse the text first, and on
 * NumberFormatException they log through handleWriteException and write nothing.
 */
package com.amazon.avod.playback.config.internal;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.avod.playback.config.ConfigEditor;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A {@link ConfigEditor} that stores its configuration in {@link SharedPreferences}.
 */
public final class DefaultConfigEditor implements ConfigEditor {

    /**
     * Memoized, so the wrapped supplier runs on the first get() and later calls reuse the same
     * SharedPreferences.
     */
    private final Supplier<SharedPreferences> mSharedPreferences;

    DefaultConfigEditor(final Supplier<SharedPreferences> prefsSupplier) {
        mSharedPreferences = Suppliers.memoize(prefsSupplier);
    }

    /**
     * Logs only; each typed getter then returns its own preset default, which is why that default
     * is assigned before the try.
     */
    private void handleReadException(Throwable e, String key, Object defaultValue) {
        Log.e(this.getClass().getSimpleName(),
                String.format(
                        "Exception %s caught in %s while reading secure storage for key=[%s]. Returning defaultValue=[%s].",
                        e.getLocalizedMessage(),
                        this,
                        key,
                        defaultValue));
    }

    /**
     * Called only from the String setter overloads when parsing fails; the previously stored value
     * stays untouched.
     */
    private void handleWriteException(final Throwable e, final String key) {
        Log.e(this.getClass().getSimpleName(),
                String.format(
                        "Exception %s caught in %s while writing secure storage for key=[%s].",
                        e.getLocalizedMessage(),
                        this,
                        key));
    }

    @Override
    public boolean contains(final String key) {
        return mSharedPreferences.get().contains(key);
    }

    @Override
    public Map<String, Object> getAll() {
        // Unchecked cast of the platform's read-only map; values keep whatever type they were
        // stored with.
        return (Map<String, Object>) getSharedPreferences().getAll();
    }

    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultOverride) {
        // Seeding with the default means a type mismatch still yields the default. For example, a
        // key stored with putString makes getBoolean throw ClassCastException, so the method logs
        // the error and returns defaultOverride.
        boolean result = defaultOverride;
        try {
            result = mSharedPreferences.get().getBoolean(key, defaultOverride);
        } catch (final Exception e) {
            handleReadException(e, key, defaultOverride);
        }
        return result;
    }

    @Override
    public float getFloatConfig(final String key,  final float defaultOverride) {
        float result = defaultOverride;
        try {
            result = mSharedPreferences.get().getFloat(key, defaultOverride);
        } catch (final Exception e) {
            handleReadException(e, key, defaultOverride);
        }
        return result;
    }

    @Override
    public int getIntConfig(final String key,  final int defaultOverride) {
        int result = defaultOverride;
        try {
            result = mSharedPreferences.get().getInt(key, defaultOverride);
        } catch (final Exception e) {
            handleReadException(e, key, defaultOverride);
        }
        return result;
    }

    @Override
    public long getLongConfig(final String key,  final long defaultOverride) {
        long result = defaultOverride;
        try {
            result = mSharedPreferences.get().getLong(key, defaultOverride);
        } catch (final Exception e) {
            handleReadException(e, key, defaultOverride);
        }
        return result;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences.get();
    }

    @Override
    public String getStringConfig(final String key, final String defaultOverride) {
        String result = defaultOverride;
        try {
            result = mSharedPreferences.get().getString(key, defaultOverride);
        } catch (final Exception e) {
            handleReadException(e, key, defaultOverride);
        }
        return result;
    }

    @Override
    public void remove(final String key) {
        // The change is staged in memory at once and persisted asynchronously by apply().
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public void setBooleanConfig(final String key, final String flagString) {
        try {
            // parseBoolean never fails on bad text; anything but a case-insensitive "true",
            // including null or "yes", stores false.
            setBooleanConfig(key, Boolean.parseBoolean(flagString));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setBooleanConfig(final String key, final boolean flag) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putBoolean(key, flag);
        editor.apply();
    }

    @Override
    public void setFloatConfig(final String key, final float value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    @Override
    public void setFloatConfig(final String key, final String flagString) {
        try {
            // Input such as "1.5f" parses, while "abc" throws NumberFormatException and leaves the
            // key unchanged.
            setFloatConfig(key, Float.parseFloat(flagString));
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
    public void setIntConfig(final String key, final String flagString) {
        try {
            // A fractional or out-of-range string such as "12.5" or "3000000000" fails parseInt,
            // so nothing is written.
            setIntConfig(key, Integer.parseInt(flagString));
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
    public void setLongConfig(final String key, final String flagString) {
        try {
            // Accepts the full long range, so "3000000000" stores here while it would be rejected
            // by setIntConfig.
            setLongConfig(key, Long.parseLong(flagString));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setStringConfig(final String key, @Nullable  final String value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        // A null value makes SharedPreferences remove the key, so later reads fall back to the
        // caller's default.
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public String toString() {
        // Used as the "in %s" part of the log messages above.
        return String.format("Prefs[%s]", mSharedPreferences);
    }
}
