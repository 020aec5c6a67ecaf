/*
 * Holds an ordered set of locales stored as one comma-separated string. parse splits on commas,
 * trims each piece, skips blank pieces and converts the rest with IETFUtils; asString converts
 * each locale back and joins them with commas. A piece that fails to convert is logged, reported
 * via failWeakly and dropped, so the rest of the list still loads.
 */
package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.IETFUtils;
import com.amazon.avod.playback.util.LocaleFormattingException;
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

public class LocaleListConfigurationValue extends CachingConfigurationValue<ImmutableSet<Locale>> {
    private static final String DELIMITER = ",";

    /**
     * Java has no class literal for ImmutableSet<Locale>, so the raw Set class is double-cast to
     * the generic type; the class actually passed is Set, not ImmutableSet.
     */
    @SuppressWarnings("unchecked")
    private static final Class<ImmutableSet<Locale>> VALUE_CLAZZ
            = (Class<ImmutableSet<Locale>>)(Class<?>)Set.class;

    private final Joiner mJoiner = Joiner.on(DELIMITER);
    private final Function<Locale, String> mTransform = new Function<Locale, String>() {
        @Override
        @Nullable
        public String apply(@Nullable final Locale input) {
            return (input == null) ? null : IETFUtils.toAmazonLocaleString(input);
        }
    };

    public LocaleListConfigurationValue(@Nonnull final String key, @Nullable final ImmutableSet<Locale> defaultValue,
            @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, VALUE_CLAZZ, configEditor);
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final ImmutableSet<Locale> value) {
        // asList keeps the set's iteration order, so a set built from "a,b" is written back as
        // "a,b" with each locale reformatted by mTransform.
        return mJoiner.join(Lists.transform(value.asList(), mTransform));
    }

    @Nullable
    @Override
    protected ImmutableSet<Locale> parse(@Nonnull final String targetString) {
        return splitStringToList(targetString);
    }

    @Nullable
    private static ImmutableSet<Locale> splitStringToList(final String toSet) {
        if (toSet == null) {
            return null;
        }

        final ImmutableSet.Builder<Locale> locales = ImmutableSet.builder();
        // String.split drops trailing empty strings, and the blank check drops the rest; for
        // example " a, ,b," splits to " a", " ", "b", which trim and filter down to "a" and "b".
        for (final String str : toSet.split(DELIMITER)) {
            String noSpaceVersion = str.trim();
            if (!Strings.isNullOrEmpty(noSpaceVersion)) {
                try {
                    // The builder keeps only the first of any equal locales, so duplicates in the
                    // string collapse; an input with no usable pieces yields an empty set, not
                    // null.
                    locales.add(IETFUtils.fromAmazonLocaleString(noSpaceVersion));
                } catch (LocaleFormattingException e) {
                    // Recover by skipping this Locale
                    DLog.exceptionf(e, "Locale String is illegal");
                    Preconditions2.failWeakly("Locale String (%s) is illegal", noSpaceVersion);
                }
            }
        }
        return locales.build();
    }
}
