package com.amazon.avod.locale.internal;

import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

public class LocaleResolutionUtils {

    public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

    /**
     * @param desired desired locale, possibly absent
     * @param options available locales
     * @return an optional containing the result of #findClosestMatch(Locale, ImmutableSet)
     */
    @Nonnull
    public static Optional<Locale> findClosestMatch(@Nonnull final Optional<Locale> desired, @Nonnull final ImmutableSet<Locale> options) {
        if (desired.isPresent()) {
            return findClosestMatch(desired.get(), options);
        } else {
            return Optional.absent();
        }
    }

    /**
     * Returns the most appropriate {@link Locale} object for the provided desired {@link Locale} amongst the provided options.
     *
     * Order of preference:
     * 1. Exact match, e.g. given fr-FR to match fr-FR.
     * 2. Match on first match of language and country.
     * 3. Refined close match locale from the localization config.
     * 4. Exact same language.
     *
     * @param desired {@link Locale} desired to be found during search
     * @param options {@link ImmutableSet} of available {@link Locale}s
     *
     * @return {@link Optional} {@link Locale} that is the most appropriate match from the given options
     */
    @Nonnull
    public static Optional<Locale> findClosestMatch(@Nonnull final Locale desired, @Nonnull final ImmutableSet<Locale> options) {
        Preconditions.checkNotNull(desired, "locale");
        Preconditions.checkNotNull(options, "options");

        // The exact lookup runs before the pseudo-localization skip, so a pseudo locale that is
        // itself in the options is still returned.
        if (options.contains(desired)) {
            return Optional.of(desired);
        }

        Locale exactMatch = null;
        Optional<Locale> closestLocale = Optional.absent();
        // A language-and-country match stops at the first hit. A language-only match keeps the
        // last one in the set's iteration order, which for ImmutableSet is insertion order.
        for (Locale option : options) {
            // Skip pseudo localization locales.
            if (LocalizationConfig.AMAZON_PSEUDO_LOCALIZATION_LOCALES.contains(option)) {
                continue;
            }
            if (desired.getLanguage().equals(option.getLanguage()) && desired.getCountry().equals(option.getCountry())) {
                exactMatch = option;
                break;
            } else if (desired.getLanguage().equals(option.getLanguage())) {
                // Remember the last language-only match as a fallback.
                closestLocale = Optional.of(option);
            }
        }

        // If none of the options list are completely matching desired locale, see if there is a match to apply refined locale matching.
        if (exactMatch == null) {
            // This runs even when a language-only match was found, and a refined hit overrides it.
            // The refined locale is returned without checking that it is among the options.
            final Map<String, String> refinedLocaleMap = LocalizationConfig.getInstance().getRefinedCloseMatchLocaleMap();
            final String desiredLocaleStringValue = IETFUtils.toAmazonLocaleString(desired);
            for (Map.Entry<String, String> mapEntry : refinedLocaleMap.entrySet()) {
                final String key = mapEntry.getKey();
                // This is a substring test on the desired locale string, so the first entry in map
                // iteration order whose key occurs anywhere in it wins.
                if (desiredLocaleStringValue.contains(key)) {
                    // Map values must have the form language_country. A value with no "_" leaves
                    // splittedValue[1] out of bounds.
                    final String[] splittedValue = mapEntry.getValue().split("_");
                    Locale locale = new Locale(splittedValue[0], splittedValue[1]);
                    return Optional.of(locale);
                }
            }
        }

        return exactMatch != null ? Optional.of(exactMatch) : closestLocale;
    }

    public static Optional<Locale> getOSPseudoLocalizationLocale(@Nonnull final SystemLocaleTracker systemLocaleTracker) {
        final ImmutableList<Locale> deviceOSLocales = systemLocaleTracker.getDeviceOSLocaleList();
        final Optional<Locale> osLocale =
                deviceOSLocales.isEmpty() ? Optional.<Locale>absent() : Optional.of(deviceOSLocales.get(0));
        return getPseudoLocalizationMatch(osLocale);
    }

    /*
      * Check if the input param is a pseudo localization locale. Two cases:
      * Case 1 param locale is one of Amazon pseudo localization locales. Return itself.
      * Case 2 param locale is one of Android pseudo localization locales, return matched
      * Amazon pseudo localization locale.
      * Return absent when param locale is absent or
      * not in AMAZON_PSEUDO_LOCALIZATION_LOCALES or ANDROID_PSEUDO_LOCALIZATION_MAPPING
    */
    public static Optional<Locale> getPseudoLocalizationMatch(@Nonnull final Optional<Locale> locale) {
        Optional<Locale> result = Optional.absent();
        if (!locale.isPresent()) {
            return result;
        }
        // The Amazon set is checked before the Android mapping, so a locale in both is returned
        // unchanged.
        if (LocalizationConfig.AMAZON_PSEUDO_LOCALIZATION_LOCALES.contains(locale.get())) {
            result = locale;
        } else if (LocalizationConfig.ANDROID_PSEUDO_LOCALIZATION_MAPPING.containsKey(locale.get())) {
            result = Optional.of(LocalizationConfig.ANDROID_PSEUDO_LOCALIZATION_MAPPING.get(locale.get()));
        }
        return result;
    }

    /*
     * Convert Amazon locale string to optional Locale object. Return absent when locale string
     * is absent or invalid.
     */
    @Nonnull
    public static Optional<Locale> toOptionalLocale(@Nonnull final Optional<String> locale) {
        Optional<Locale> result = Optional.absent();
        if (!locale.isPresent()) {
            return result;
        }
        try {
            result = Optional.of(IETFUtils.fromAmazonLocaleString(locale.get()));
        } catch (final LocaleFormattingException e) {
            // If this call returns, the result stays absent.
            Throwables2.propagateIfWeakMode("Localization", e);
        }
        return result;
    }
}
