/*
 * Converts between a comma separated string and an immutable set of Locale values for one config
 * key. parse splits the text on commas, trims each piece, skips blank pieces and converts each
 * remaining piece with IETFUtils.fromAmazonLocaleString. asString maps each locale back through
 * IETFUtils.toAmazonLocaleString and joins the results with commas. A malformed piece is logged
 * and reported, and the other pieces are still kept.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config value holding a comma separated set of locales.
 */
public class LocaleListConfigurationValue extends CachingConfigurationValue<ImmutableSet<Locale>> {
    /**
     * A class literal cannot carry type arguments, so the raw Set.class is cast through Class to
     * give the generic type the superclass constructor expects.
     */
    private static final Class<ImmutableSet<Locale>> VALUE_CLAZZ = (Class<ImmutableSet<Locale>>) (Class) Set.class;
    private static final String DELIMITER = ",";

    private final Joiner mJoiner = Joiner.on(DELIMITER);
    /**
     * asString uses this to turn each locale into text; a null locale maps to null without calling
     * IETFUtils.
     */
    private final Function<Locale, String> mTransform = new Function<Locale, String>() {
        @Override
        @Nullable
        public String apply(@Nullable final Locale locale) {
            return locale == null ? null : IETFUtils.toAmazonLocaleString(locale);
        }
    };

    public LocaleListConfigurationValue(@Nonnull final String key,
                                        @Nullable final ImmutableSet<Locale> defaultValue,
                                        @Nonnull final ConfigEditor editor) {
        super(key, defaultValue, VALUE_CLAZZ, editor);
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final ImmutableSet<Locale> value) {
        // asList follows the set's insertion order, so locales are written in the order they were
        // parsed, joined by a bare comma with no spaces.
        return mJoiner.join(Lists.transform(value.asList(), mTransform));
    }

    @Nullable
    @Override
    protected ImmutableSet<Locale> parse(@Nonnull final String value) {
        return splitStringToList(value);
    }

    private static ImmutableSet<Locale> splitStringToList(final String list) {
        if (list == null) {
            return null;
        } else {
            final ImmutableSet.Builder<Locale> localeSetBuilder = ImmutableSet.builder();
            // String.split reads the delimiter as a regular expression; a comma has no special
            // meaning there, so it splits on every comma and drops trailing empty pieces.
            final String[] localeArray = list.split(DELIMITER);

            for (final String currentLocale : localeArray) {
                final String currentLocaleString = currentLocale.trim();
                // Pieces left blank by input such as "a,,b" or "a, ,b" are skipped, so an empty
                // string parses to an empty set rather than null.
                if (!Strings.isNullOrEmpty(currentLocaleString)) {
                    try {
                        // ImmutableSet.Builder ignores duplicates, so a locale listed twice is
                        // kept once, in its first position.
                        localeSetBuilder.add(IETFUtils.fromAmazonLocaleString(currentLocaleString));
                    } catch (final LocaleFormattingException e) {
                        // Do not crash for user issues, just log it and move on
                        DLog.exceptionf(e, "Locale String is illegal");
                        // The exception is caught per piece, so one bad entry does not drop the
                        // locales parsed before or after it.
                        Preconditions2.failWeakly("Locale String (%s) is illegal", currentLocaleString);
                    }
                }
            }

            return localeSetBuilder.build();
        }
    }
}
