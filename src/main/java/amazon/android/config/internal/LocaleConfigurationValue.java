/*
 * Caches a Locale setting, converting between Locale and its string form with IETFUtils in both
 * directions, so a written value is read back by the matching parser. An unparseable string is
 * logged and reported through failWeakly. Once failWeakly returns, parse yields null and the read
 * falls back to the default.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.playback.util.Preconditions2;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LocaleConfigurationValue extends CachingConfigurationValue<Locale> {
    public LocaleConfigurationValue(@Nonnull final String key,
                                    @Nullable final Locale defaultValue,
                                    @Nonnull final ConfigEditor configStorage) {
        super(key, defaultValue, Locale.class, configStorage);
    }

    @Override
    @Nonnull
    protected String asString(@Nonnull final Locale value) {
        // Uses the same string format that fromAmazonLocaleString in parse reads, so updateValue
        // followed by getValue returns an equal Locale.
        return IETFUtils.toAmazonLocaleString(value);
    }

    @Override
    @Nullable
    protected Locale parse(@Nonnull final String value) {
        Locale parsed;
        try {
            parsed = IETFUtils.fromAmazonLocaleString(value);
        } catch (final LocaleFormattingException e) {
            DLog.exceptionf(e, "Locale String is illegal");
            // This report runs only when the stored string changes, because the caching base does
            // not call parse again for an unchanged string.
            Preconditions2.failWeakly("Locale String (%s) is illegal", value);
            parsed = null;
        }
        return parsed;
    }
}
