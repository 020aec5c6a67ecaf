/*
 * A String configuration value that reads and writes the editor's string entry under its key,
 * falling back to a default when no entry is stored.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

/**
 * Configuration parameter wrapper for {@link String} values.
 */
public class StringConfigurationValue extends ConfigurationValue<String> {
    public StringConfigurationValue(final String key, final String defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, String.class, configEditor);
    }

    @Override
    public String getValue() {
        return mConfigEditor.getStringConfig(mKey, mDefaultValue);
    }

    @Override
    public String getValue(final String defaultValue) {
        // The given default replaces mDefaultValue for this one read only.
        return mConfigEditor.getStringConfig(mKey, defaultValue);
    }

    @Override
    public void updateValue(final String value) {
        // For strings the typed and text forms are the same, so both writes go through
        // updateValueString to setStringConfig with no parsing.
        updateValueString(value);
    }

    @Override
    public void updateValueString(final String value) {
        mConfigEditor.setStringConfig(mKey, value);
    }
}
