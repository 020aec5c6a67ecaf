package com.amazon.avod.playback.util;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Thrown when a string cannot be parsed from, or a {@link Locale} cannot be formatted in, the
 * Amazon locale format.
 */
public class LocaleFormattingException extends Exception {

    /**
     * Creates a new {@code LocaleFormattingException} with the parameter
     *
     * @param localeString the string that was unable to be parsed as an Amazon locale
     */
    public LocaleFormattingException(@Nonnull final String localeString) {
        // The unparsed input is embedded as given in the message.
        super(String.format("String %s could not be parsed from Amazon Locale format", localeString));
    }

    /**
     * Creates a new {@code LocaleFormattingException} with the parameter 
     *
     * @param locale the locale that was unable to be formatted as an Amazon locale
     */
    public LocaleFormattingException(@Nonnull final Locale locale) {
        // The locale appears through its toString form in the message.
        super(String.format("Locale %s could not be formatted in Amazon Locale format", locale));
    }

}
