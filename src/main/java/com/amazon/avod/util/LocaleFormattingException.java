package com.amazon.avod.util;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Thrown when a String cannot be parsed into a {@link Locale} or a {@link Locale} cannot be formatted
 * into the Amazon Locale Format.
 */
public class LocaleFormattingException extends Exception {
    /**
     * Called when a String cannot be parsed into a {@link Locale}
     * @param badLocaleFormat The improperly formatted string
     */
    public LocaleFormattingException(@Nonnull final String badLocaleFormat) {
        // The message embeds the rejected input, so the failing text shows in logs.
        super(String.format("String %s could not be parsed from Amazon Locale format", badLocaleFormat));
    }

    /**
     * Called when a {@link Locale} cannot be formatted into the Amazon Locale format
     * @param badLocale The {@link Locale} which could not be formatted
     */
    public LocaleFormattingException(@Nonnull final Locale badLocale) {
        // Checked exception: callers that format locales must handle or declare it.
        super(String.format("Locale %s could not be formatted in Amazon Locale format", badLocale));
    }
}
