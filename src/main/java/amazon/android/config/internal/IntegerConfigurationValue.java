package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration parameter wrapper for {@link Integer} values, read and written through the editor's
 * Integer accessors.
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
    @Nonnull
    public Integer getValue(@Nonnull final Integer defaultOverride) {
        return mConfigEditor.getIntConfig(mKey, defaultOverride);
    }

    /**
     * Stores the value in its typed form; it must not be null.
     */
    @Override
    public void updateValue(@Nonnull final Integer configValue) {
        mConfigEditor.setIntConfig(mKey, configValue);
    }

    /**
     * Stores the value parsed from its text form.
     */
    @Override
    public void updateValueString(@Nullable final String stringValue) {
        mConfigEditor.setIntConfig(mKey, stringValue);
    }
}
