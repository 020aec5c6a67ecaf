/*
 * Stores an enum setting as its constant name and turns the stored string back into a constant of
 * the given class. The stored text is upper-cased first, so matching ignores case. Reads are not
 * cached; every getValue goes to the ConfigEditor.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import java.util.Locale;

public class EnumConfigurationValue<T extends Enum<T>> extends ConfigurationValue<T> {
    /**
     * Holds the same class as the inherited field and hides it within this class, so Enum.valueOf
     * receives the Class<T extends Enum<T>> it requires.
     */
    private final Class<T> mValueClazz;

    public EnumConfigurationValue(final String key,
                                  final T defaultConfigValue,
                                  final Class<T> clazz,
                                  final ConfigEditor configStorage)
    {
        super(key, defaultConfigValue, clazz, configStorage);
        mValueClazz = clazz;
    }

    /**
     * {@inheritDoc}
     *
     * Note that the value may not exist.  Will instead, return defaultValue.
     */
    @Override
    public T getValue() {
        T value = null;
        // The default's name is the editor fallback, so with nothing stored the default is parsed
        // back from its own name. With a null default and nothing stored, localValue is null and
        // getValue returns null.
        final String localValue = mConfigEditor.getStringConfig(mKey,
                mDefaultValue != null ? mDefaultValue.name() : null);
        if (localValue != null) {
            // Example: a stored "high" becomes "HIGH" and matches a constant named HIGH. Locale.US
            // keeps the upper-casing independent of the device locale.
            final String enumizedValue = localValue.toUpperCase(Locale.US);
            try {
                value = Enum.valueOf(mValueClazz, enumizedValue);
            } catch (final IllegalArgumentException ex) {
                // The stored string is not a valid enum constant, so fall back to the default.
                value = mDefaultValue;
            }
        }
        return value;
    }

    @Override
    public T getValue(final T defaultTo) {
        // defaultTo must be non-null, since its name() is the fallback string. A stored string
        // that matches no constant returns defaultTo, not mDefaultValue.
        final String localValue = mConfigEditor.getStringConfig(mKey, defaultTo.name());
        final String enumizedValue = localValue.toUpperCase(Locale.US);

        T value = defaultTo;
        try {
            value = Enum.valueOf(mValueClazz, enumizedValue);
        } catch (final IllegalArgumentException ex) {
            // The stored string is not a valid enum constant; return the given default.
        }
        return value;
    }

    @Override
    public void updateValue(final T updateTo) {
        // name() is stored rather than toString(), so the value round-trips through Enum.valueOf.
        // A null update is passed through as a null string.
        final String updateValueStr = updateTo == null ? null : updateTo.name();
        mConfigEditor.setStringConfig(mKey, updateValueStr);
    }

    @Override
    public void updateValueString(final String updateTo) {
        // Stored exactly as given; reads upper-case it, so "low" is read back as LOW if that
        // constant exists.
        mConfigEditor.setStringConfig(mKey, updateTo);
    }
}
