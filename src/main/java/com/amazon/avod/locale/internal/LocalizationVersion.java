package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.UnsupportedLocalizationTypeException;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * One way of choosing the application's locale (by the marketplace, by the OS, or in the app).
 */
public interface LocalizationVersion {
    /**
     * @param supportedLocales the locales the app has strings for
     * @return the locale the application is to use now
     */
    @Nonnull
    LocaleInfo resolveApplicationLocale(@Nonnull ImmutableSet<Locale> supportedLocales);

    /**
     * Tells the version of a new locale (for example a change of the OS locale).
     *
     * @return the locale the application is to use from now on
     * @throws UnsupportedLocalizationTypeException if this version does not take new locales
     */
    @Nonnull
    LocaleInfo reportNewLocale(@Nonnull Locale newLocale, @Nonnull ImmutableSet<Locale> supportedLocales)
            throws UnsupportedLocalizationTypeException;

    /**
     * @return whether the user has to pick the locale, given the resolved one
     */
    boolean isLocaleSelectionByUserRequired(LocaleInfo localeInfo);
}
