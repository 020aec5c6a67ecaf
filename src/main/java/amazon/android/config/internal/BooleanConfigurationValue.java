package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration parameter wrapper for {@link Boolean} values, read and written through the editor's
 * Boolean accessors.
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
     * Stores the value in its typed form; it must not be null.
     */
    @Override
    public void updateValue(@Nonnull final Boolean configValue) {
        mConfigEditor.setBooleanConfig(mKey, configValue);
    }

    /**
     * Stores the value parsed from its text form.
     */
    @Override
    public void updateValueString(@Nullable final String stringValue) {
        mConfigEditor.setBooleanConfig(mKey, stringValue);
    }
}
