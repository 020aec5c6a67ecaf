package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration parameter wrapper for {@link Long} values, read and written through the editor's
 * Long accessors.
 */
public class LongConfigurationValue extends ConfigurationValue<Long> {

    public LongConfigurationValue(final String key, final Long defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, Long.class, configEditor);
    }

    @Override
    @Nonnull
    public Long getValue() {
        return mConfigEditor.getLongConfig(mKey, mDefaultValue);
    }

    @Override
    @Nonnull
    public Long getValue(@Nonnull final Long defaultOverride) {
        return mConfigEditor.getLongConfig(mKey, defaultOverride);
    }

    /**
     * Stores the value in its typed form; it must not be null.
     */
    @Override
    public void updateValue(@Nonnull final Long configValue) {
        mConfigEditor.setLongConfig(mKey, configValue);
    }

    /**
     * Stores the value parsed from its text form.
     */
    @Override
    public void updateValueString(@Nullable final String stringValue) {
        mConfigEditor.setLongConfig(mKey, stringValue);
    }
}
