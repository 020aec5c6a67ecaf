/*
 * Reads and writes a String configuration entry by passing straight through to the ConfigEditor's
 * string accessors, with no parsing or caching.
 */
package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;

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
        return mConfigEditor.getStringConfig(mKey, defaultValue);
    }

    @Override
    public void updateValue(final String value) {
        // Both update paths share one setter, so a read-only editor rejects either call the same
        // way.
        updateValueString(value);
    }

    @Override
    public void updateValueString(final String value) {
        mConfigEditor.setStringConfig(mKey, value);
    }

}
