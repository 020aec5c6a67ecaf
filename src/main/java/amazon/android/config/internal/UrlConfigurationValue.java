/*
 * Reads a config value as a java.net.URL and writes it back with URL.toString. A string that URL
 * cannot parse is logged as a warning, and parse returns null instead of throwing.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ConfigurationValue implementation for a config value holding a {@link URL}.
 *
 */
public class UrlConfigurationValue extends CachingConfigurationValue<URL> {

    public UrlConfigurationValue(@Nonnull final String key,
                                 @Nullable final URL defaultValue,
                                 @Nonnull final ConfigEditor editor) {
        super(key, defaultValue, URL.class, editor);
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final URL value) {
        return value.toString();
    }

    @Nullable
    @Override
    protected URL parse(@Nonnull final String value) {
        try {
            return new URL(value);
        } catch (final RuntimeException | MalformedURLException e) {
            DLog.warnf("Couldn't resolve current value for [%s]; falling back to default", this);
            return null;
        }
    }

}
