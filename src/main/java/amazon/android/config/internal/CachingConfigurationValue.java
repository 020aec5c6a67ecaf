/*
 * Reads a setting's raw string from the ConfigEditor on every getValue call, but re-parses it only
 * when that string differs from the one seen last. The last raw string and its parsed result are
 * kept together under one lock. Subclasses supply parse and asString. Updates go through asString
 * and setStringConfig, and the next read notices the changed string.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Subclass of ConfigurationValue that caches previously parsed values and only parses new values when the underlying raw `String` configuration value changes.
 */
public abstract class CachingConfigurationValue<T> extends ConfigurationValue<T> {
    /**
     * Guards mLastValue and mComputedValue as a pair, so a reader never sees a parsed value that
     * belongs to a different raw string.
     */
    private final Object mMutex = new Object();
    @GuardedBy("mMutex") private String mLastValue;
    @GuardedBy("mMutex") private T mComputedValue;

    public CachingConfigurationValue(@Nonnull final String key,
                                     @Nullable final T defaultValue,
                                     @Nullable final Class<T> clazz,
                                     @Nonnull final ConfigEditor configStorage) {
        super(key, defaultValue, clazz, configStorage);
    }

    @Nonnull
    protected abstract String asString(@Nonnull T value);

    @Override
    public T getValue() {
        return getValue(mDefaultValue);
    }

    @Override
    public T getValue(final T defaultTo) {
        // The storage read happens outside the lock; only comparing and replacing the cached pair
        // is serialized.
        final String newValue = mConfigEditor.getStringConfig(mKey, null);

        synchronized (mMutex) {
            // Objects.equal treats two nulls as equal, so a key that stays absent is never parsed.
            // Going from absent to "a", or from "a" to "b", triggers exactly one parse.
            if (!Objects.equal(newValue, mLastValue)) {
                mLastValue = newValue;
                // A failed parse caches null, so the bad string is not parsed again until the
                // stored text changes.
                mComputedValue = newValue != null ? parse(newValue) : null;
            }

            // Example: if the stored "x" fails to parse, mComputedValue is null and the caller's
            // defaultTo is returned on every read until "x" is replaced.
            return mComputedValue != null ? mComputedValue : defaultTo;
        }
    }

    @Nullable
    protected abstract T parse(@Nonnull String value);

    @Override
    public void updateValue(final T updateTo) {
        // asString is never handed null; a null update is passed straight to updateValueString as
        // a null string.
        final String updateValueStr = updateTo == null ? null : asString(updateTo);
        updateValueString(updateValueStr);
    }

    @Override
    public void updateValueString(final String updateTo) {
        mConfigEditor.setStringConfig(mKey, updateTo);
    }
}
