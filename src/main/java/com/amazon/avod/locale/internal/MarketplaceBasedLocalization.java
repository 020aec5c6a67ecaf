/*
 * Resolves the application locale from marketplace data rather than from a user choice or the OS
 * language. An OS pseudo-localization locale wins first. Next comes the last seen preferred
 * language, matched against a fixed set of four client locales. Otherwise the shared default is
 * used. In-app locale switching is refused by throwing, and user selection is never requested. The
 * public constructor pulls the shared config and tracker instances, while the package-private one
 * takes them injected.
 */
package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.UnsupportedLocalizationTypeException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * This localization model is exclusively tied to the user marketplace.
 */
public class MarketplaceBasedLocalization implements LocalizationVersion {
    /**
     * Fixed candidate set used for the marketplace match; the caller's supportedLocales is not
     * consulted for that step and is only handed on to LocaleInfo.
     */
    public static final ImmutableSet<Locale> KNOWN_CLIENT_SUPPORTED_LOCALES = ImmutableSet.<Locale>builder()
            .add(new Locale("en", "GB"))
            .add(new Locale("en", "US"))
            .add(new Locale("de", "DE"))
            .add(new Locale("ja", "JP"))
            .build();

    private final LocalizationConfig mLocalizationConfig;
    private final SystemLocaleTracker mSystemLocaleTracker;

    public MarketplaceBasedLocalization() {
        this(LocalizationConfig.getInstance(), SystemLocaleTracker.getInstance());
    }

    MarketplaceBasedLocalization(@Nonnull final LocalizationConfig localizationConfig, @Nonnull final SystemLocaleTracker systemLocaleTracker) {
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
    }

    @Override
    @Nonnull
    public boolean isLocaleSelectionByUserRequired(LocaleInfo localeInfo) {
        // Always false, because the marketplace data alone fixes the locale.
        return false;
    }

    @Override
    @Nonnull
    public LocaleInfo reportNewLocale(@Nonnull final Locale newLocale,
            @Nonnull final ImmutableSet<Locale> supportedLocales) throws UnsupportedLocalizationTypeException {
        DLog.errorf("MarketplaceBasedLocalization does not support any locale switching in-app, locale is exclusively tied to marketplace.");
        // Logs and throws for every input, so callers must handle the exception rather than expect
        // a LocaleInfo back.
        throw new UnsupportedLocalizationTypeException(newLocale, Localization.Type.MARKETPLACE_BASED);
    }

    @Nonnull
    @Override
    public LocaleInfo resolveApplicationLocale(@Nonnull final ImmutableSet<Locale> supportedLocales) {
        final Optional<Locale> osPseudoLocalizationLocale = LocaleResolutionUtils.getOSPseudoLocalizationLocale(mSystemLocaleTracker);
        final LocaleInfo result;
        // A pseudo-localization locale from the OS takes priority and is reported as OS_LANGUAGE,
        // even in this marketplace-based model.
        if (osPseudoLocalizationLocale.isPresent()) {
            result = new LocaleInfo(osPseudoLocalizationLocale.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE, supportedLocales);
        } else {
            final Optional<Locale> systemMarketplaceLocale = LocaleResolutionUtils.findClosestMatch(mLocalizationConfig.getLastSeenPreferredLanguage(), KNOWN_CLIENT_SUPPORTED_LOCALES);

            if (systemMarketplaceLocale.isPresent()) {
                result = new LocaleInfo(systemMarketplaceLocale.get(), LocaleInfo.LocaleResolutionReason.MARKETPLACE_LANGUAGE, supportedLocales);
            } else {
                // Reached only when the last seen preferred language has no close match among the
                // four known locales.
                result = new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE, LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK, supportedLocales);
            }
        }

        return result;
    }
}
