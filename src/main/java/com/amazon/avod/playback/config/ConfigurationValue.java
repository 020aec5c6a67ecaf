package com.amazon.avod.playback.config;

import com.amazon.avod.playback.util.DLog;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base class of all types of configuration values. ConfigurationValues represent a single value
 * in a media-related configuration.
 *
 * NB: Many ConfigurationValues can belong to one ConfigBase.
 *
 * NB: ConfigurationValue subclass is not meant to be created directly; managed by {@link ConfigBase}
 */
public abstract class ConfigurationValue<T> {
    /**
     * May be null, for example for URL or Jackson values created with a null default.
     */
    protected final T mDefaultValue;
    protected final String mKey;
    /**
     * May be null when the value was built without a class. In that case updateValueObject cannot
     * be used, which also rules the value out of ConfigBase.restore.
     */
    protected final Class<T> mValueClazz;

    protected final ConfigEditor mConfigEditor;

    /**
     * Creates a new {@link ConfigurationValue} with the given {@code key}, {@code defaultValue},
     * {@code valueClazz} and {@code configEditor}.
     */
    public ConfigurationValue(@Nonnull final String key, @Nullable final T defaultValue,
                              @Nullable final Class<T> valueClazz, @Nonnull final ConfigEditor configEditor) {
        this.mKey = key;
        this.mDefaultValue = defaultValue;
        this.mValueClazz = valueClazz;
        this.mConfigEditor = configEditor;
    }

    /**
     * @return The current default value of {@code this} {@link ConfigurationValue}.
     */
    @Nullable
    public T getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * @return The key associated with {@code this} {@link ConfigurationValue}.
     */
    @Nonnull
    public String getKey() {
        return mKey;
    }

    /**
     * Gets the value of {@code this} {@link ConfigurationValue}.
     */
    @Nullable
    public abstract T getValue();

    /**
     * Gets the value of {@code this} {@link ConfigurationValue}.
     *
     * @param defaultValue the value to be returned if {@code this} {@link ConfigurationValue} is not found
     *        in the current configuration store.
     */
    @Nullable
    public abstract T getValue(@Nullable final T defaultValue);

    /**
     * @return true if {@code this} {@link ConfigurationValue} is found in the configuration,
     *         false otherwise.
     */
    public boolean hasConfiguration() {
        // True only when the backing editor holds an entry for this key. A value that would fall
        // back to its default reports false.
        return mConfigEditor.contains(mKey);
    }

    @Override
    @Nonnull
    public String toString() {
        // Default and current values go through DLog.maskString before being included in the text.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("key", mKey)
                .add("defaultValue", DLog.maskString(mDefaultValue))
                .add("currentValue", DLog.maskString(getValue()))
                .add("type", mValueClazz == null ? null : mValueClazz.getSimpleName())
                .toString();
    }

    /**
     * Updates the current value of {@code this} {@link ConfigurationValue} with {@code newValue}.
     */
    public abstract void updateValue(@Nullable final T newValue);

    /**
     * Updates the current value of {@code this} {@link ConfigurationValue} from a type-erased object,
     * cast to the value class of this configuration value.
     *
     * @param newValue The object to assign as the new value.
     */
    public void updateValueObject(@Nullable final Object newValue) {
        // Without the class, a type-erased object cannot be checked, so the update is refused
        // outright rather than applied unchecked.
        if (mValueClazz == null) {
            throw new UnsupportedOperationException("Using deprecated constructor for this ("
                    + mKey + ") ConfigurationValue; will not be able to update this value from a "
                    + "type-erased copy");
        }

        // Class.cast lets null through. A mismatched type throws ClassCastException, for example
        // an Integer passed to a Long value.
        updateValue(mValueClazz.cast(newValue));
    }

    /**
     * Updates the current value of {@code this} {@link ConfigurationValue} by converting
     * {@code newValue} to the appropriate data type.
     */
    public abstract void updateValueString(@Nullable final String newValue);
}
