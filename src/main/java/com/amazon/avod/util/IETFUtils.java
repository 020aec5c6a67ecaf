package com.amazon.avod.util;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Conversions between Locale, hyphenated language tags such as en-US and underscore locale strings
 * such as en_US.
 */
public class IETFUtils {
    /**
     * Upper-cases only the first character, using the default locale. null and empty are returned
     * unchanged.
     */
    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        if (value.length() == 1) {
            value = value.substring(0, 1).toUpperCase();
        } else {
            value = value.substring(0, 1).toUpperCase() + value.substring(1);
        }
        return value;
    }

    /**
     * Converts a locale identifier into the clickstream language code format: the language followed by the
     * country, in lower case.
     *
     * @param localeIdentifier amazon locale string format value
     * @return null is returned only if localeIdentifier is also null (otherwise returns
     *          original value if there was some error in parsing the value)
     */
    @Nullable
    public static String convertToClickstreamLanguageTag(@Nullable final String localeIdentifier) {
        // The parser returns null only for null or empty input, so only those come back unchanged.
        // E.g. "en_US" gives "enus". Parsing also reports unrecognized tags as a metric.
        final Locale deviceLocale = IETFUtils.getLocaleFromLanguageTag(localeIdentifier);
        return (deviceLocale == null) ?
                localeIdentifier :
                (IETFUtils.getLanguage(deviceLocale) + deviceLocale.getCountry()).toLowerCase(Locale.US);
    }

    /**
     * Convert full language tag to two letter code
     *
     * @param languageTag an IETF formatted language tag (e.g., en-US)
     * @return null is returned only if languageTag is also null (otherwise returns
     *          original value if there was some error in parsing the value)
     */
    @Nullable
    public static String convertToStreamLanguageTag(@Nullable final String languageTag) {
        final Locale deviceLocale = IETFUtils.getLocaleFromLanguageTag(languageTag);
        // E.g. "en-US" gives "en" and "iw-IL" gives "he".
        return (deviceLocale == null) ? languageTag : getLanguage(deviceLocale);
    }

    @Nonnull
    public static Locale fromAmazonLocaleString(@Nonnull final String localeString) throws LocaleFormattingException {
        Preconditions.checkNotNull(localeString, "localeString");

        //separate locale code into at most three tokens
        final String[] tokens = localeString.split("_", 3);
        if (tokens.length == 1 && !Strings.isNullOrEmpty(tokens[0])) {
            return new Locale(tokens[0]);
        } else if (tokens.length == 2 && !Strings.isNullOrEmpty(tokens[0]) && !Strings.isNullOrEmpty(tokens[1])) {
            return new Locale(tokens[0], tokens[1]);
        } else if (tokens.length == 3 && !Strings.isNullOrEmpty(tokens[0]) && !Strings.isNullOrEmpty(tokens[1])
                && !Strings.isNullOrEmpty(tokens[2])) {
            return new Locale(tokens[0], tokens[1], tokens[2]);
        } else {
            // Every other shape, including empty input or empty tokens as in "en__x", throws
            // LocaleFormattingException.
            DLog.warnf("String %s does not much Amazon Locale format.", localeString);
            throw new LocaleFormattingException(localeString);
        }
    }

    /**
     * Legacy codes that Locale.getLanguage may return on some runtimes, mapped to their modern
     * form.
     */
    private static final ImmutableMap<String, String> LEGACY_TO_MODERN_LANGUAGE_CODE = ImmutableMap.of("iw", "he",
            "ji", "yi", "in", "id");

    /**
     * Returns the language code of this locale, replacing the legacy codes iw, ji and in with their
     * modern equivalents he, yi and id.
     *
     * @param locale for which language code is returned
     * @return the modern language code for this locale's language
     */
    public static String getLanguage(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        final String legacyCode = locale.getLanguage();
        // E.g. Locale("he") may report "iw", and this returns "he" either way.
        return LEGACY_TO_MODERN_LANGUAGE_CODE.containsKey(legacyCode)
                ? LEGACY_TO_MODERN_LANGUAGE_CODE.get(legacyCode)
                : legacyCode;
    }

    /**
     * Returns the display name of the locale in its own language, capitalized.
     *
     * @param language   Locale to generate the display name for
     * @return string representing the language display name for that locale
     */
    public static String getLanguageDisplayName(@Nonnull final Locale language) {
        final String languageDisplayName;
        //Locales flagged for variation display show their full display name, others only the language.
        if (LocalizationConfig.getInstance().shouldDisplayLocaleVariation(language)) {
            languageDisplayName = language.getDisplayName(language);
        } else {
            languageDisplayName = language.getDisplayLanguage(language);
        }

        // Capitalization uses the default locale, so results can differ between devices.
        return !Strings.isNullOrEmpty(languageDisplayName) ? capitalize(languageDisplayName) : languageDisplayName;
    }

    @Nullable
    public static Locale getLocaleFromLanguageTag(@Nullable final String languageTag) {
        // Runs on every parse, and null or empty tags are reported too, as "Language:null" or an
        // empty value.
        reportIfUnrecognizedLanguageTag(languageTag);
        return IETFUtils.LanguageTagParser.parseLocaleFromLanguageTag(languageTag);
    }

    /**
     * This checks if the host device recognizes the languageTag as a valid Locale.
     *
     * @param languageTag The language tag to check
     * @return True or False which represents whether the host device recognizes that tag in its set of available locales.
     */
    @VisibleForTesting
    static boolean isLanguageTagValidLocale(@Nullable final String languageTag) {
        // The display language is compared with the code in lower case; the code keeps the input's
        // case.
        final Locale parsedLanguage = IETFUtils.LanguageTagParser.parseLocaleFromLanguageTag(languageTag);
        final String languageCode = IETFUtils.LanguageTagParser.parseLanguageFromLanguageTag(languageTag);

        //An unrecognized language has its code as its display language.
        return parsedLanguage != null && languageCode != null &&
                !parsedLanguage.getDisplayLanguage().toLowerCase(Locale.US).equals(languageCode.toLowerCase(Locale.US));
    }

    public static void reportIfUnrecognizedLanguageTag(@Nullable final String languageTag) {
        // E.g. a tag whose language Java cannot name shows its code as the display language and is
        // counted.
        if (!isLanguageTagValidLocale(languageTag)) {
            final SimpleCounterMetric counterMetric =
                    new SimpleCounterMetric("UnrecognizedLanguageTag",
                            ImmutableList.of(
                                    "Counter",
                                    String.format(Locale.US, "Language:%s", sanitize(languageTag))
                            ));
            Profiler.reportCounterMetric(counterMetric);
        }
    }

    /**
     * RFC 4646 guidelines state we should use '-' instead of '_' and comparing IETF representation is case-insensitive.
     *
     * @param stringToSanitize String representing locale in <code>xx_YY</code> format e.g. en_US
     * @return Lower-case language tag format of <code>xx-yy</code> e.g. en-us.
     */
    @Nullable
    public static String sanitize(@Nullable final String stringToSanitize) {
        // E.g. "en_US" becomes "en-us".
        return stringToSanitize == null ? null : stringToSanitize.replace('_', '-').toLowerCase(Locale.US);
    }

    /**
     * Converts a Locale object to a String representing an Amazon Locale, e.g., en_US
     */
    @Nonnull
    public static String toAmazonLocaleString(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");

        // Only the language is modernized; country and variant are used as the Locale holds them.
        String amazonLocaleString = getLanguage(locale);
        final String country = locale.getCountry();
        final String variant = locale.getVariant();
        // E.g. Locale("en", "US") gives "en_US". A variant without a country keeps the empty slot,
        // as in "en__POSIX". A language-only locale gives "en".
        if (!Strings.isNullOrEmpty(country) || !Strings.isNullOrEmpty(variant)) {
            amazonLocaleString = Strings.isNullOrEmpty(variant) ?
                    String.format("%s_%s", amazonLocaleString, country) :
                    String.format("%s_%s_%s", amazonLocaleString, country, variant);
        }

        return amazonLocaleString;
    }

    @Nonnull
    public static String toAmazonLocaleStringCommaSeparated(@Nonnull final ImmutableSet<Locale> locales) {
        final StringBuilder amazonLocaleStringCommaSeparated = new StringBuilder();

        // Adds a comma after every locale but the last. An empty set gives "". Order follows the
        // set's iteration order.
        for (final Iterator<Locale> iterator = locales.iterator(); iterator.hasNext();) {
            final Locale languageCode = iterator.next();
            if (!iterator.hasNext()) {
                amazonLocaleStringCommaSeparated.append(toAmazonLocaleString(languageCode));
            } else {
                amazonLocaleStringCommaSeparated.append(toAmazonLocaleString(languageCode)).append(",");
            }
        }
        return amazonLocaleStringCommaSeparated.toString();
    }

    @Nonnull
    public static String toIETFLanguageTag(@Nullable final Locale locale) {
        final StringBuilder localeString = new StringBuilder();

        // A null locale or one without a language yields "" instead of null.
        if (locale == null || Strings.isNullOrEmpty(getLanguage(locale))) {
            return localeString.toString();
        }

        // E.g. Locale("iw", "IL") gives "he-IL".
        localeString.append(getLanguage(locale));

        if (!Strings.isNullOrEmpty(locale.getCountry())) {
            localeString.append("-").append(locale.getCountry());
        }

        if (!Strings.isNullOrEmpty(locale.getVariant())) {
            localeString.append("-").append(locale.getVariant());
        }

        return localeString.toString();
    }

    private static class LanguageTagParser {
        /*
         * Returns the first segment of the language tag.
         */
        @Nullable
        static String parseLanguageFromLanguageTag(@Nullable final String languageTag) {
            // Not lower-cased: "EN-us" returns "EN".
            if (Strings.isNullOrEmpty(languageTag)) {
                return null;
            }

            return splitLanguageTag(languageTag).get(0);
        }

        /*
         * This is heavily dependent on language tag canonical form.
         */
        @Nullable
        static Locale parseLocaleFromLanguageTag(@Nullable final String languageTag) {
            if (Strings.isNullOrEmpty(languageTag)) {
                return null;
            }

            // Lower-cased before splitting. The Locale constructor upper-cases the country but
            // keeps the variant as given.
            final List<String> fields = splitLanguageTag(languageTag.toLowerCase(Locale.US));
            final String language = fields.get(0);
            if (fields.size() == 1) {
                return new Locale(language);
            } else {
                final String country = fields.get(1);
                if (fields.size() == 2) {
                    return new Locale(language, country);
                } else {
                    final String variant = fields.get(2);
                    return new Locale(language, country, variant);
                }
            }
        }

        private static List<String> splitLanguageTag(final String languageTag) {
            // Both '_' and '-' separate. The limit leaves later separators inside the third field,
            // e.g. "en-US-x-y" gives variant "x-y".
            return Splitter.on(CharMatcher.anyOf("_-")).limit(3).splitToList(languageTag);
        }
    }
    
    /**
     * LocaleComparator used to sort locales and it compares locales by language displayname and not by country.
     */
    public static class LocaleComparator implements Comparator<Locale>, Serializable {

        @Override
        public int compare(final Locale a, final Locale b) {
            // Locales whose display names match compare as 0, so a sorted set using this
            // comparator keeps only one of them.
            return String.CASE_INSENSITIVE_ORDER.compare(Localization.getInstance().getLanguageDisplayName(a),
                Localization.getInstance().getLanguageDisplayName(b));
        }
    }

}
