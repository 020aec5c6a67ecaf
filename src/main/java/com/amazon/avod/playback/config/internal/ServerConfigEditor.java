/*
 * A read-only adapter exposing a SharedPreferences store through the ConfigEditor interface. Each
 * typed getter reads the raw string through getStringConfig, passing its default converted to
 * text, then parses it with the matching wrapper-class parser. If parsing fails, the error is
 * logged and the original default is returned. Because everything routes through getStringConfig,
 * a subclass can change lookup for every type by overriding that one method. Every setter and
 * remove throw UnsupportedOperationException.
 */
package com.amazon.avod.playback.config.internal;

import android.content.SharedPreferences;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * This class acts as a read-only data type converter for server-side configuration
 * stored in shared preferences.
 */
public class ServerConfigEditor implements ConfigEditor {
    private final Supplier<SharedPreferences> mSharedPrefSupplier;

    /**
     * Constructor which assigns the memoized supplier member variable.
     */
    ServerConfigEditor(final Supplier<SharedPreferences> sharedPrefSupplier) {
        // The delegate runs on the first get() and its result is reused afterwards, so the
        // preferences are looked up once per editor.
        mSharedPrefSupplier = Suppliers.memoize(sharedPrefSupplier);
    }

    /**
     * Used only by the numeric getters; it logs the key and the default that will be returned.
     */
    private void handleParseException(final NumberFormatException e, final String key, final Object defaultValue) {
        DLog.errorf(String.format(
                "%s Exception %s caught in %s while parsing key=[%s] from a string. "
                        + "Returning defaultValue=[%s].",
                this.getClass().getSimpleName(),
                e.getLocalizedMessage(),
                this,
                key,
                defaultValue));
    }

    @Override
    public boolean contains(final String key) {
        return mSharedPrefSupplier.get().contains(key);
    }

    @Override
    public Map<String, Object> getAll() {
        // Unchecked cast from the preferences' Map<String, ?>; values keep whatever types they
        // were stored with.
        return (Map<String, Object>) this.getSharedPreferences().getAll();
    }

    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultValue) {
        // Boolean.parseBoolean never throws: only a case-insensitive "true" gives true, so a
        // stored "yes" yields false even when the default is true.
        return Boolean.parseBoolean(getStringConfig(key, Boolean.toString(defaultValue)));
    }

    @Override
    public float getFloatConfig(final String key, final float defaultValue) {
        //If the float value isn't a float, fallback to the provided default value
        float floatValue = defaultValue;
        try {
            // Example: a stored "1.5" returns 1.5f, while a stored "abc" throws
            // NumberFormatException, which is logged and leaves floatValue at the default.
            floatValue = Float.parseFloat(getStringConfig(key, Float.toString(defaultValue)));
        } catch (NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        }
        return floatValue;
    }

    @Override
    public int getIntConfig(final String key, final int defaultValue) {
        //If the int value isn't a int, fallback to the provided default value
        int intValue = defaultValue;
        try {
            // Integer.parseInt rejects decimals like "2.0" and values beyond int range like
            // "3000000000"; both fall back to the default.
            intValue = Integer.parseInt(getStringConfig(key, Integer.toString(defaultValue)));
        } catch (NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        }
        return intValue;
    }

    @Override
    public long getLongConfig(final String key, final long defaultValue) {
        //If the value isn't a long, fallback to the provided default value
        long longValue = defaultValue;
        try {
            // Long.parseLong rejects suffixes and padding such as "10L" or " 5", which fall back
            // to the default; a leading "+" is accepted.
            longValue = Long.parseLong(getStringConfig(key, Long.toString(defaultValue)));
        } catch (NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        }
        return longValue;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPrefSupplier.get();
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        String value = defaultValue;
        try {
            // getString throws ClassCastException when the key holds a non-String value; that and
            // any other exception is logged, and the default is returned.
            value = mSharedPrefSupplier.get().getString(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
        }
        return value;
    }

    /**
     * Protected so subclasses can log failed reads the same way.
     */
    protected void handleReadException(final Throwable t, final String key, final Object defaultValue) {
        DLog.errorf(String.format(
                "%s Exception %s caught in %s while reading secure storage for key=[%s]. "
                        + "Returning defaultValue=[%s].",
                this.getClass().getSimpleName(),
                t.getLocalizedMessage(),
                this,
                key,
                defaultValue));
    }

    @Override
    public void remove(final String key) {
        // Every mutating operation below rejects the call the same way, keeping this editor
        // read-only.
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setBooleanConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setBooleanConfig(final String key, final boolean value) {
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
        // Formats the supplier object rather than the stored preferences.
        return String.format("Prefs[%s]", mSharedPrefSupplier);
    }
}
