/*
 * Converts a stored locale string into a Locale and back using the IETFUtils locale-string
 * helpers, with the caching parent class calling parse and asString. A string the helper rejects
 * is logged, reported through failWeakly, and turned into null instead of letting the exception
 * escape.
 */
package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.IETFUtils;
import com.amazon.avod.playback.util.LocaleFormattingException;
import com.amazon.avod.playback.util.Preconditions2;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration parameter wrapper for {@link Locale} values.
 */
public class LocaleConfigurationValue extends CachingConfigurationValue<Locale> {
    public LocaleConfigurationValue(@Nonnull final String key, @Nullable final Locale defaultValue, @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, Locale.class, configEditor);
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final Locale value) {
        // Formats with the IETFUtils counterpart of the helper that parse uses, so the written
        // string is in the format parse reads.
        return IETFUtils.toAmazonLocaleString(value);
    }

    @Nullable
    @Override
    protected Locale parse(@Nonnull final String targetString) {
        try {
            // Only LocaleFormattingException is caught here; any other runtime exception from the
            // helper propagates to the caller.
            return IETFUtils.fromAmazonLocaleString(targetString);
        } catch (LocaleFormattingException e) {
            // Recover by returning null (the "current value cannot be resolved" behavior)
            DLog.exceptionf(e, "Locale String is illegal");
            Preconditions2.failWeakly("Locale String (%s) is illegal", targetString);
            return null;
        }
    }

}
