package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration parameter wrapper for {@link Float} values, read and written through the editor's
 * Float accessors.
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
    @Nonnull
    public Float getValue(@Nonnull final Float defaultOverride) {
        return mConfigEditor.getFloatConfig(mKey, defaultOverride);
    }

    /**
     * Stores the value in its typed form; it must not be null.
     */
    @Override
    public void updateValue(@Nonnull final Float configValue) {
        mConfigEditor.setFloatConfig(mKey, configValue);
    }

    /**
     * Stores the value parsed from its text form.
     */
    @Override
    public void updateValueString(@Nullable final String stringValue) {
        mConfigEditor.setFloatConfig(mKey, stringValue);
    }
}
