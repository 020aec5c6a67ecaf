/*
 * Resolves the application locale solely from OS settings held by SystemLocaleTracker. A
 * pseudo-localization locale comes first, then the closest supported match for the device OS
 * locale, then the shared default. Locale switching from inside the app is refused with an
 * exception, and user selection is never required. Reading the device OS locale goes through the
 * tracker's initialization check, so the tracker must be initialized before resolution.
 */
package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.UnsupportedLocalizationTypeException;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * This localization model is exclusively tied to the OS locale settings
 */
public class OSBasedLocalization implements LocalizationVersion {

    private final SystemLocaleTracker mSystemLocaleTracker;

    public OSBasedLocalization() {
        this(SystemLocaleTracker.getInstance());
    }

    @VisibleForTesting
    OSBasedLocalization(@Nonnull final SystemLocaleTracker systemLocaleTracker) {
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
    }

    @Override
    @Nonnull
    public boolean isLocaleSelectionByUserRequired(LocaleInfo localeInfo) {
        // Always false; the OS setting decides the locale.
        return false;
    }

    @Nonnull
    @Override
    public LocaleInfo reportNewLocale(@Nonnull final Locale newLocale, @Nonnull final ImmutableSet<Locale> supportedLocales)
            throws UnsupportedLocalizationTypeException {
        DLog.errorf("OSBasedLocalization does not support any locale switching in-app, locale is exclusively tied to marketplace.");
        // Thrown on every call, whatever the new locale is.
        throw new UnsupportedLocalizationTypeException(newLocale, Localization.Type.OS_BASED);
    }

    @Nonnull
    @Override
    public LocaleInfo resolveApplicationLocale(@Nonnull final ImmutableSet<Locale> supportedLocales) {
        final Optional<Locale> osPseudoLocalizationLocale = LocaleResolutionUtils.getOSPseudoLocalizationLocale(mSystemLocaleTracker);
        final LocaleInfo result;
        if (osPseudoLocalizationLocale.isPresent()) {
            // Both the pseudo-localization locale and a matched OS locale carry OS_LANGUAGE, so
            // the reason alone does not tell them apart.
            result = new LocaleInfo(osPseudoLocalizationLocale.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE, supportedLocales);
        } else {
            // Unlike the marketplace model, this match is made against the caller's
            // supportedLocales.
            final Optional<Locale> osLocale = LocaleResolutionUtils.findClosestMatch(mSystemLocaleTracker.getDeviceOSLocale(), supportedLocales);

            if (osLocale.isPresent()) {
                result = new LocaleInfo(osLocale.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE, supportedLocales);
            } else {
                result = new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE, LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK, supportedLocales);
            }
        }

        return result;
    }
}
