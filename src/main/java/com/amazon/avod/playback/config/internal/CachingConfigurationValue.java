package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * A {@code CachingConfigurationValue} is a {@code ConfigurationValue} that caches
 * its computed value and updates it with respect to changes in the underlying value
 * from the config editor.
 *
 * Subclasses must implement the {@code parse(String)} and {@code asString(T)} methods.
 * {@code parse(String)} should only throw an exception for a parsing error and null
 * should be used to represent errors.
 *
 * @param <T> Wrapped object type
 */
public abstract class CachingConfigurationValue<T> extends ConfigurationValue<T> {
    @GuardedBy("mMutex")
    private String mLastValue;
    @GuardedBy("mMutex")
    private T mComputedValue;
    private final Object mMutex = new Object();

    /**
     * Constructs a {@code ConfigurationValue} for the given arguments.
     *
     * @param key             the key used to query the config storage
     * @param defaultValue    the default value of the object
     * @param type            the type of the object to be wrapped. If defaultValue is not null, this should be
     *                        the same as {@code typeof(defaultValue)}. If defaultValue is null, this must be
     *                        given and will be used to cast the results
     * @param configEditor    the {@link ConfigEditor} to store/retrieve the object
     */
    public CachingConfigurationValue(final @Nonnull String key, final @Nullable T defaultValue, final @Nullable Class<T> type, final @Nonnull ConfigEditor configEditor) {
        super(key, defaultValue, type, configEditor);
    }

    /**
     * This method should return the best String representation of the wrapped object
     * that will be usable by the parse method.
     *
     * The subclass implementor must be sure that this doesn't throw an Exception
     * or else updates will fail.
     *
     * @param value     the value to convert to a string
     * @return          a string representation of the object
     */
    @Nonnull
    protected abstract String asString(final @Nonnull T value);

    /**
     * This method should parse the give String into the wrapped object.
     *
     * The subclass implementor should only throw an Exception for parse errors.
     * Otherwise, null should be returned on error.
     *
     * @param source the String to parse
     * @return       the parsed object or null on error
     */
    @Nullable
    protected abstract T parse(final @Nonnull String source);

    @Override
    public T getValue() {
        return getValue(mDefaultValue);
    }

    @Override
    public T getValue(final T defaultOverride) {
        final String currentValue = mConfigEditor.getStringConfig(mKey, null);
        synchronized (mMutex) {
            if (!Objects.equal(currentValue, mLastValue)) {
                mLastValue = currentValue;
                mComputedValue = currentValue != null ? parse(currentValue) : null;
            }
            return mComputedValue != null ? mComputedValue : defaultOverride;
        }
    }

    @Override
    public void updateValue(final T value) {
        updateValueString(value == null ? null : asString(value));
    }

    @Override
    public void updateValueString(String value) {
        mConfigEditor.setStringConfig(mKey, value);
    }
}
