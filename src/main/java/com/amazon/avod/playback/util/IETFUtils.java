package com.amazon.avod.playback.util;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Conversions between language tags, Amazon locale strings and Java {@link Locale} objects.
 */
public class IETFUtils {

    /**
     * Capitalizes the first character of <code>string</code>.
     *
     * @param string Input string where to consider capitalization.
     * @return String with the character at location zero capitalized.
     */
    public static String capitalize(final String string) {
        if(string != null && !string.isEmpty()) {
            final char[] buff = string.toCharArray();
            // Only the first char changes; null and empty strings come back unchanged.
            buff[0] = Character.toUpperCase(buff[0]);
            return new String(buff);
        }
        return string;
    }

    /**
     * Convenience method which attempts to retrieve a valid locale from a given <code>languageTag</code> and
     * converts that to a language tag string that is compatible with Clickstream's formatting conventions.
     *
     * @param languageTag A short ISO language tag code.
     * @return ClickStream-friendly language tag, or the input if no locale can be derived.
     */
    @Nullable
    public static String convertToClickstreamLanguageTag(@Nullable final String languageTag) {
        Locale locale = getLocaleFromLanguageTag(languageTag);
        // Locale lower-cases the language and upper-cases the country, and the result is
        // lower-cased again: "en-US" gives "enus". Null or empty input is returned unchanged.
        return (locale != null) ? (locale.getLanguage() + locale.getCountry()).toLowerCase(Locale.US) : languageTag;
    }

    /**
     * Converts an Amazon locale string, e.g. fr_FR_var, into a Java Locale.  Maximum of 3
     * elements, split by underscores, assuming order of language[_country[_variant]].
     *
     * @param localeString String representing the locale.
     * @return Java locale corresponding to the components of <code>localeString</code>.
     * @throws LocaleFormattingException if <code>localeString</code> is not supported.
     */
    @Nonnull
    public static Locale fromAmazonLocaleString(@Nonnull final String localeString)
            throws LocaleFormattingException {
        Preconditions.checkNotNull(localeString, "localeString");

        // If it is a 2-part locale, just interpret it as language:country
        String[] localeComponents = localeString.split("_", 3);
        final Locale newLocale;

        // With limit 3 the variant keeps any further underscores: "fr_FR_var_x" gives variant
        // "var_x". Every part must be non-empty, so "", "fr_" and "fr__var" all throw.
        if (localeComponents.length == 1 && !Strings.isNullOrEmpty(localeComponents[0])) {
            newLocale = new Locale(localeComponents[0]);
        } else if (localeComponents.length == 2 && !Strings.isNullOrEmpty(localeComponents[0])
                && !Strings.isNullOrEmpty(localeComponents[1])) {
            newLocale = new Locale(localeComponents[0], localeComponents[1]);
        } else if (localeComponents.length == 3 && !Strings.isNullOrEmpty(localeComponents[0])
                && !Strings.isNullOrEmpty(localeComponents[1]) && !Strings.isNullOrEmpty(localeComponents[2])) {
            newLocale = new Locale(localeComponents[0], localeComponents[1], localeComponents[2]);
        } else {
            // Logged before throwing, so the rejected string reaches the log even if the caller
            // handles the exception.
            DLog.warnf("String %s does not much Amazon Locale format.", localeString);
            throw new LocaleFormattingException(localeString);
        }
        return newLocale;
    }

    /**
     * Parses a language tag into a {@link Locale}, reporting a metric if the tag is not recognized.
     *
     * @param languageTag Language tag whose internals identify a locale.
     * @return a Java native {@link Locale} identifier or {@code null} if provided <b>languageTag</b> is null or empty.
     */
    @Nullable
    public static Locale getLocaleFromLanguageTag(@Nullable final String languageTag) {
        // The check runs on every call before parsing, so null, empty and unknown tags are all
        // counted.
        reportIfUnrecognizedLanguageTag(languageTag);
        return LanguageTagParser.parseLocaleFromLanguageTag(languageTag);
    }

    /**
     * Checks to see if the language tag is a real locale.
     * @param languageTag Language tag to attempt to parse
     * @return True iff 1) we are able to parse a locale and a language from the language tag and 2) the display
     * language of that locale differs from the raw language subtag.
     */
    @VisibleForTesting
    static boolean isLanguageTagValidLocale(@Nullable final String languageTag) {
        Locale parsedLocale = LanguageTagParser.parseLocaleFromLanguageTag(languageTag);
        String language = LanguageTagParser.parseLanguageFromLanguageTag(languageTag);
        // A tag is valid when the locale's display language, in the default locale, differs from
        // the raw language subtag, ignoring case. "en" shows as "English" and passes, while a code
        // with no known name is displayed as the code itself and fails. Null and empty tags are
        // invalid.
        return parsedLocale != null && language != null && !parsedLocale.getDisplayLanguage().toLowerCase(Locale.US).equals(language.toLowerCase(Locale.US));
    }

    /**
     * Reports a counter metric about an unrecognized language tag.
     *
     * @param languageTag a (possibly malformed) language tag, either a subtag or a full IETF tag
     */
    public static void reportIfUnrecognizedLanguageTag(@Nullable final String languageTag) {
        if (!isLanguageTagValidLocale(languageTag)) {
            // The tag is lower-cased with '_' turned to '-' for the metric, so "EN_us" and "en-US"
            // both count under "Language:en-us". A null tag appears as "Language:null".
            SimpleCounterMetric simpleCounterMetric = new SimpleCounterMetric(
                    "UnrecognizedLanguageTag", ImmutableList.of("Counter", String.format(Locale.US, "Language:%s", sanitize(languageTag))));
            Profiler.reportCounterMetric(simpleCounterMetric);
        }
    }

    /**
     * Takes a language tag and converts it to lowercase with dashes in place of underscores.
     *
     * @param languageTag language tag; may be null
     * @return lowercase language tag with - in place of _, or null if the input is null.
     */
    @Nullable
    public static String sanitize(@Nullable final String languageTag) {
        return languageTag == null ? null : languageTag.replace('_', '-').toLowerCase(Locale.US);
    }

    /**
     * Convenience method which attempts to convert a Java {@link Locale} into an
     * Amazon locale string of the form language[_country[_variant]].
     *
     * @param locale Java language descriptor.
     * @return Amazon-specific language tag.
     */
    @Nonnull
    public static String toAmazonLocaleString(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");

        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();

        // Parts are joined with '_'. Locale("en", "US") gives "en_US" and Locale("de") gives "de",
        // while a variant without a country gives "en__x".
        if (!Strings.isNullOrEmpty(country) || !Strings.isNullOrEmpty(variant)) {
            if (Strings.isNullOrEmpty(variant)) {
                language = String.format("%s_%s", language, country);
            } else {
                language = String.format("%s_%s_%s", language, country, variant);
            }
        }

        return language;
    }

    /**
     * Similar to {@link #toAmazonLocaleString(java.util.Locale)} but takes in a set of locales
     * @param locales A set of Java locales to map
     * @return A string of Amazon locale strings separated by ','.
     */
    @Nonnull
    public static String toAmazonLocaleStringCommaSeparated(@Nonnull final ImmutableSet<Locale> locales) {
        StringBuilder amazonLocalesBuilder = new StringBuilder();
        boolean first = true;
        for (Locale locale : locales) {
            // Entries are joined by a comma with no spaces, in the set's iteration order. An empty
            // set gives "".
            if (!first) {
                amazonLocalesBuilder.append(",");
            }
            first = false;
            amazonLocalesBuilder.append(toAmazonLocaleString(locale));
        }
        return amazonLocalesBuilder.toString();
    }

    /**
     * Creates a language tag of the form language[-country[-variant]] from a locale.
     *
     * @param locale Source locale from which to create IETF tag.
     * @return Locale string rendered from supplied <code>locale</code>, empty if it has no language.
     */
    @Nonnull
    public static String toIETFLanguageTag(@Nullable final Locale locale) {
        StringBuilder localeString = new StringBuilder();
        // Parts are joined with hyphens: Locale("en", "US") gives "en-US". A null locale, or one
        // with no language, gives "" even if it has a country.
        if (locale != null && !Strings.isNullOrEmpty(locale.getLanguage())) {
            localeString.append(locale.getLanguage());
            if (!Strings.isNullOrEmpty(locale.getCountry())) {
                localeString.append("-").append(locale.getCountry());
            }
            if (!Strings.isNullOrEmpty(locale.getVariant())) {
                localeString.append("-").append(locale.getVariant());
            }
        }
        return localeString.toString();
    }

    private static class LanguageTagParser {

        /**
         * Gets the language component of the tag.
         *
         * @param languageTag Language tag whose component tag should be returned.
         * @return <code>null</code> if the tag is null or empty.
         */
        @Nullable
        static String parseLanguageFromLanguageTag(@Nullable final String languageTag) {
            // Returns the first part as written, not lower-cased, unlike
            // parseLocaleFromLanguageTag.
            return Strings.isNullOrEmpty(languageTag) ? null : splitLanguageTag(languageTag).get(0);
        }

        /**
         * Lowercases the tag, splits it on '-' or '_' into at most language, country and
         * variant, and constructs a {@link java.util.Locale} explicitly from those parts.
         *
         * @param languageTag Language tag whose component tag should be returned.
         * @return <code>null</code> if the tag is null or empty.
         */
        @Nullable
        static Locale parseLocaleFromLanguageTag(@Nullable final String languageTag) {
            if(Strings.isNullOrEmpty(languageTag)) {
                return null;
            } else {
                List<String> langComponents = splitLanguageTag(languageTag.toLowerCase(Locale.US));
                String language = langComponents.get(0);
                String country;
                String variant;

                // Parts are taken by position, with no script detection. "zh-hant-tw" gives
                // language zh, with hant as the country and tw as the variant.
                if (langComponents.size() == 1) {
                    return new Locale(language);
                } else {
                    country = langComponents.get(1);

                    if (langComponents.size() == 2) {
                        return new Locale(language, country);
                    } else {
                        variant = langComponents.get(2);
                        return new Locale(language, country, variant);
                    }
                }
            }
        }

        /**
         * Splits a language code on '-' or '_' into its components.
         *
         * @param langCode Language code to separate
         * @return List of at most 3 elements: language, country and variant.
         */
        private static List<String> splitLanguageTag(String langCode) {
            // Either separator may appear, even mixed. limit(3) leaves the remainder in the third
            // part, so "a-b-c-d" yields "c-d". Empty parts are kept, so "en-" yields an empty
            // country.
            List<String> langComponents = Splitter.on(CharMatcher.anyOf("_-")).limit(3).splitToList(langCode);
            return langComponents;
        }
    }
}
