package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link ConfigurationValue} that supports Float values by using the
 * methods defined in {@link SharedPreferences}.
 */
public class FloatConfigurationValue extends ConfigurationValue<Float> {

    public FloatConfigurationValue(final String key, final Float defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, Float.class, configEditor);
    }

    @Override
    @Nonnull
    public Float getValue() {
        return mConfigEditor.getFloatConfig(mKey, mDefaultValue);
    }

    @Override
    public Float getValue(@Nonnull final Float defaultOverride) {
        return mConfigEditor.getFloatConfig(mKey, defaultOverride);
    }

    /**
     * Sets this config key to the flag string version of the given float.
     * @param configValue value to set. shouldn't be null.
     */
    @Override
    public void updateValue(@Nonnull final Float configValue) {
        mConfigEditor.setFloatConfig(mKey, configValue.toString());
    }

    @Override
    public void updateValueString(@Nullable final String stringValue) {
        mConfigEditor.setFloatConfig(mKey, stringValue);
    }
}
