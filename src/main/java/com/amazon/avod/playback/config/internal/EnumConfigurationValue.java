/*
 * Keeps an enum setting as its constant name in string storage. Reads upper-case the stored text
 * and resolve it with Enum.valueOf, falling back to a default when the name matches no constant.
 * Writes store name() or the raw string without checking it.
 */
package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link ConfigurationValue} that supports {@link Enum} values and stores
 * the {@link Enum#name()} as a string. Stored names are upper-cased before lookup.
 *
 * @param <T> The enum type
 */
public class EnumConfigurationValue<T extends Enum<T>> extends ConfigurationValue<T> {

    /**
     * Needed at runtime by Enum.valueOf, since the type parameter is erased.
     */
    private final Class<T> mValueClazz;

    public EnumConfigurationValue(final String key, final T defaultValue, final Class<T> valueClazz, final ConfigEditor editor) {
        super(key, defaultValue, valueClazz, editor);
        mValueClazz = valueClazz;
    }

    @Override
    public T getValue() {
        T result = null;
        // The default's name is the storage fallback, so with no stored value and a null default
        // the method returns null.
        String stringValue = mConfigEditor.getStringConfig(mKey, mDefaultValue != null ? mDefaultValue.name() : null);
        if (stringValue != null) {
            // Locale.US keeps case mapping stable on every device locale, so a stored "hd"
            // resolves to the constant HD.
            stringValue = stringValue.toUpperCase(Locale.US);
            try {
                 result = Enum.valueOf(mValueClazz, stringValue);
            } catch (IllegalArgumentException ex) {
                // An unknown stored name such as "FOO" yields mDefaultValue rather than an
                // exception.
                result = mDefaultValue;
            }
        }

        return result;
    }

    @Override
    public T getValue(@Nonnull T defaultOverride) {
        T result = null;
        // defaultOverride must be non-null because name() is called on it before any lookup.
        String stringValue = mConfigEditor.getStringConfig(mKey, defaultOverride.name());
        stringValue = stringValue.toUpperCase(Locale.US);
        try {
            result = Enum.valueOf(mValueClazz, stringValue);
        } catch (IllegalArgumentException ex) {
            result = defaultOverride;
        }

        return result;
    }


    @Override
    public void updateValue(@Nullable T configValue) {
        String stringVal = configValue == null ? null : configValue.name();
        mConfigEditor.setStringConfig(mKey, stringVal);
    }

    @Override
    public void updateValueString(@Nullable String stringValue) {
        // Writes the string unchecked; an invalid name only shows up later as the default on read.
        mConfigEditor.setStringConfig(mKey, stringValue);
    }
}
