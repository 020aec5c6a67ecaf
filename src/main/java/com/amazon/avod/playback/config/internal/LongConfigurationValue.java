/*
 * Reads and writes a Long configuration entry by delegating directly to the ConfigEditor's long
 * accessors on every call, with no caching or parsing of its own.
 */
package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;

/**
 * Configuration parameter wrapper for {@link Long} values.
 */
public class LongConfigurationValue extends ConfigurationValue<Long> {
    public LongConfigurationValue(final String key, final Long defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, Long.class, configEditor);
    }

    @Override
    public Long getValue() {
        return mConfigEditor.getLongConfig(mKey, mDefaultValue);
    }

    @Override
    public Long getValue(final Long defaultValue) {
        return mConfigEditor.getLongConfig(mKey, defaultValue);
    }

    @Override
    public void updateValue(final Long value) {
        // value.toString() throws NullPointerException for a null value, whereas updateValueString
        // passes its string through unchanged.
        mConfigEditor.setLongConfig(mKey, value.toString());
    }

    @Override
    public void updateValueString(final String value) {
        mConfigEditor.setLongConfig(mKey, value);
    }
}
