package com.amazon.avod.locale;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Thrown when an attempt to resolve a {@link java.util.Locale} is made on a
 * non-supported Localization type.
 *
 * @see Localization
 * @see Localization.Type
 */
public class UnsupportedLocalizationTypeException extends Exception {

    private final Locale mUnsupportedLocale;
    private final Localization.Type mType;

    /**
     * A constructor that requires the caller to provide the locale and
     * the {@link Localization.Type} of {@link Localization} service it currently
     * implements for debugability.
     */
    public UnsupportedLocalizationTypeException(@Nonnull final Locale unsupportedLocale,
                                                @Nonnull final Localization.Type type) {
        // The message is built before the null checks, which still reject a null locale or type
        // with a NullPointerException.
        super(String.format("Unsupported localizationType: %s, attempted to switch to locale: %s", type, unsupportedLocale));

        this.mUnsupportedLocale = Preconditions.checkNotNull(unsupportedLocale, "unsupportedLocale");
        this.mType = Preconditions.checkNotNull(type, "type");
    }

    /**
     * @return The localization type for this exception.
     */
    @Nonnull
    public Localization.Type getSupportedLocales() {
        // Returns the Localization.Type passed to the constructor, not a set of locales.
        return this.mType;
    }

    /**
     * @return The unsupported locale for this exception.
     */
    @Nonnull
    public Locale getUnsupportedLocale() {
        // Never null; the constructor rejects a null locale.
        return this.mUnsupportedLocale;
    }
}
