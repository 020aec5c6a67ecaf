package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link ConfigurationValue} that supports Integer values by using the
 * methods defined in {@link SharedPreferences}.
 */
public class IntegerConfigurationValue extends ConfigurationValue<Integer> {

    public IntegerConfigurationValue(final String key, final Integer defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, Integer.class, configEditor);
    }

    @Override
    @Nonnull
    public Integer getValue() {
        return mConfigEditor.getIntConfig(mKey, mDefaultValue);
    }

    @Override
    public Integer getValue(@Nonnull final Integer defaultOverride) {
        return mConfigEditor.getIntConfig(mKey, defaultOverride);
    }

    /**
     * Sets this config key to the flag string version of the given int.
     * @param configValue value to set. shouldn't be null.
     */
    @Override
    public void updateValue(@Nonnull final Integer configValue) {
        mConfigEditor.setIntConfig(mKey, configValue.toString());
    }

    @Override
    public void updateValueString(@Nullable final String stringValue) {
        mConfigEditor.setIntConfig(mKey, stringValue);
    }
}
