package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link ConfigurationValue} that supports Boolean values by using the
 * methods defined in {@link SharedPreferences}.
 */
public class BooleanConfigurationValue extends ConfigurationValue<Boolean> {

    public BooleanConfigurationValue(final String key, final Boolean defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, Boolean.class, configEditor);
    }

    @Override
    @Nonnull
    public Boolean getValue() {
        return mConfigEditor.getBooleanConfig(mKey, mDefaultValue);
    }

    @Override
    @Nonnull
    public Boolean getValue(@Nonnull final Boolean defaultOverride) {
        return mConfigEditor.getBooleanConfig(mKey, defaultOverride);
    }

    /**
     * Sets this config key to the flag string version of the given boolean.
     * @param configValue value to set. shouldn't be null.
     */
    @Override
    public void updateValue(@Nonnull final Boolean configValue) {
        mConfigEditor.setBooleanConfig(mKey, configValue.toString());

    }

    @Override
    public void updateValueString(@Nullable final String stringValue) {
        mConfigEditor.setBooleanConfig(mKey, stringValue);
    }
}
