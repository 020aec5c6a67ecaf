package com.amazon.avod.locale.internal;

import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.locale.error.LocalizationErrorCode;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * {@link LocalizationVersion} that resolves the application locale in the following order:
 *
 * 1) If the OS uses a pseudo-localization locale, use it.
 *
 * 2) If a user-preferred locale has been set:
 *          * If a locale added since the last resolution matches the OS locale, use it, unless it is in the
 *            suppressed auto-select set, in which case the user-preferred locale is kept.
 *          * Otherwise use the user-preferred locale.
 *
 * 3) Otherwise:
 *          * Use the closest supported match for the OS locale, unless it is in the suppressed auto-select set,
 *            in which case DEFAULT_LOCALE is used.
 *          * If there is no match, use the closest supported match for the last seen UX locale, or DEFAULT_LOCALE
 *            as a last resort.
 */
public class InAppLocalization implements LocalizationVersion {

    private final SetDevicePreferredLanguageServiceClient mSetDevicePreferredLanguageServiceClient;
    private final SystemLocaleTracker mSystemLocaleTracker;
    private final LocalizationConfig mLocalizationConfig;

    public InAppLocalization() {
        this(new SetDevicePreferredLanguageServiceClient(), SystemLocaleTracker.getInstance(), LocalizationConfig.getInstance());
    }

    @VisibleForTesting
    public InAppLocalization(@Nonnull final SetDevicePreferredLanguageServiceClient setDevicePreferredLanguageServiceClient,
                       @Nonnull final SystemLocaleTracker systemLocaleTracker,
                       @Nonnull final LocalizationConfig localizationConfig) {
        mSetDevicePreferredLanguageServiceClient = Preconditions.checkNotNull(setDevicePreferredLanguageServiceClient, "setDevicePreferredLanguageServiceClient");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
    }

    @Nonnull
    @Override
    public boolean isLocaleSelectionByUserRequired(final LocaleInfo localeInfo) {
        // User selection is required exactly for the two fallback reasons and for a suppressed OS
        // match. Every other reason, including NEW_LANGUAGE_SUPPRESSED, returns false.
        final LocaleInfo.LocaleResolutionReason localeResolutionReason = localeInfo.getLocaleResolutionReason();
        return localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK)
            || localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.LDS_FALLBACK)
            || localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.OS_LOCALE_SUPPRESSED);
    }

    @Nonnull
    @Override
    public LocaleInfo reportNewLocale(@Nonnull final Locale currentLocale,
                                      final ImmutableSet<Locale> supportedLocales) {
        // setLanguage is a blocking service call, so this must run off the main thread.
        Preconditions2.checkNotMainThread();
        Preconditions.checkNotNull(currentLocale, "locale");

        // Report the locale to the service as an explicit preference.
        LocalizationErrorCode errorCode = null;
        LocalizationErrorCode userOverrideErrorCode = null;

        // Service failures are logged and turned into an error code; they never stop the locale
        // from being returned. Only these three exception types are caught.
        try {
            mSetDevicePreferredLanguageServiceClient.setLanguage(SetDevicePreferredLanguageServiceClient.PreferenceType.EXPLICIT, currentLocale);
        } catch (final BoltException exception) {
            errorCode = LocalizationErrorCode.SDPL_NETWORK_ERROR;
            DLog.exceptionf(exception);
        } catch (final RequestBuildException exception) {
            errorCode = LocalizationErrorCode.SDPL_INVALID_REQUEST;
            DLog.exceptionf(exception);
        } catch (final SetDevicePreferredLanguageServiceClient.SetDevicePreferredLanguageError exception) {
            errorCode = LocalizationErrorCode.SDPL_CALL_FAILED;
            DLog.exceptionf(exception);
        }

        // For a locale in the debug supported set, any service error is dropped and the result
        // carries no error code.
        if (!mLocalizationConfig.getDebugSupportedLocales().contains(currentLocale)) {
            // Errors are only reported for locales outside the debug supported locales.
            userOverrideErrorCode = errorCode;
        }

        // The reason is always USER_PREFERRED, whether or not the service call succeeded.
        return new LocaleInfo(
            currentLocale,
            LocaleInfo.LocaleResolutionReason.USER_PREFERRED,
            supportedLocales,
            Optional.fromNullable(userOverrideErrorCode));
    }

    @Nonnull
    @Override
    public LocaleInfo resolveApplicationLocale(@Nonnull final ImmutableSet<Locale> supportedLocales) {
        // The pseudo-locale check comes first, so it wins even over a user-preferred locale.
        final Optional<Locale> pseudoLocale = LocaleResolutionUtils.getOSPseudoLocalizationLocale(mSystemLocaleTracker);

        if (pseudoLocale.isPresent()) {
            // For pseudo-locale, use device language without checking it against the supported locales.
            return new LocaleInfo(pseudoLocale.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE, supportedLocales);
        } else {
            final Locale deviceOSLocale = mSystemLocaleTracker.getDeviceOSLocale();
            final Optional<Locale> userPreferredLocale = mLocalizationConfig.getUserPreferredLocale();

            // Has a user-preferred locale been set?
            if (userPreferredLocale.isPresent()) {
                final ImmutableSet<Locale> supportedLocalesFromPreviousAttempt = mLocalizationConfig.getLastResolvedSupportedLocaleSet();
                // Locales supported now that were not in the last resolved set. Example: previous
                // {en_US, de_DE}, now {en_US, de_DE, fr_FR} gives {fr_FR}. Locales removed since
                // then are not considered.
                final ImmutableSet<Locale> localesAvailableToUsersSinceLastResolution = ImmutableSet.copyOf(Sets.difference(supportedLocales, supportedLocalesFromPreviousAttempt));
                if (!localesAvailableToUsersSinceLastResolution.isEmpty()) {
                    DLog.logf("Localization (in-app): detected new locales during resolution attempt: %s. Previously supported: %s", localesAvailableToUsersSinceLastResolution, supportedLocalesFromPreviousAttempt);
                } else {
                    DLog.logf("Localization (in-app): did not detect new locales during resolution attempt: %s", supportedLocalesFromPreviousAttempt);
                }

                // Get the closest match among the locales added since the previous attempt
                final Optional<Locale> closestMatch = LocaleResolutionUtils.findClosestMatch(deviceOSLocale, localesAvailableToUsersSinceLastResolution);

                // If the new locale is excluded by the user defined set, restore the previous user locale.
				if (closestMatch.isPresent()) {
					if (LocalizationConfig.getInstance().getLocaleSuppressAutoSelectSet().contains(closestMatch.get())) {
						// The user's choice is kept. NEW_LANGUAGE_SUPPRESSED makes
						// LanguageChangedDialogCoordinator record the old locale and set the
						// suppressed-dialog flag.
						return new LocaleInfo(userPreferredLocale.get(), LocaleInfo.LocaleResolutionReason.NEW_LANGUAGE_SUPPRESSED, supportedLocales);
					} else {
						// The new locale replaces the user preference; on this reason
						// LanguageChangedDialogCoordinator clears the stored user-preferred
						// locale.
						return new LocaleInfo(closestMatch.get(), LocaleInfo.LocaleResolutionReason.NEW_LANGAUGE_AVAILABLE, supportedLocales);
					}
				} else {
					// No new locale matches the OS locale, so the user preference stands.
					return new LocaleInfo(userPreferredLocale.get(), LocaleInfo.LocaleResolutionReason.USER_PREFERRED, supportedLocales);
				}
            } else {
                // Without a user preference, the OS locale is matched against every supported
                // locale, not only new ones.
                final Optional<Locale> closestMatch = LocaleResolutionUtils.findClosestMatch(deviceOSLocale, supportedLocales);

                if (closestMatch.isPresent()) {
                    // If the new locale is excluded by the user defined set, return the fallback locale as default
                    if (LocalizationConfig.getInstance().getLocaleSuppressAutoSelectSet().contains(closestMatch.get())) {
                        // The next-closest candidate is not tried; DEFAULT_LOCALE is used, and
                        // this reason makes isLocaleSelectionByUserRequired return true.
                        return new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE, LocaleInfo.LocaleResolutionReason.OS_LOCALE_SUPPRESSED, supportedLocales);

                        // Default to the user's OS language selection if present
                    } else {
                        return new LocaleInfo(closestMatch.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE, supportedLocales);
                    }

                    // Default to the closest match for the last seen UX locale if present
                } else {
                    // Reached only when the OS locale has no supported match at all.
                    final Optional<Locale> previousDefaultLocale = LocaleResolutionUtils.findClosestMatch(mLocalizationConfig.getLastSeenUxLocale(), supportedLocales);
                    if (previousDefaultLocale.isPresent()) {
                        // LDS_FALLBACK also makes isLocaleSelectionByUserRequired return true.
                        return new LocaleInfo(previousDefaultLocale.get(), LocaleInfo.LocaleResolutionReason.LDS_FALLBACK, supportedLocales);
                    } else {
                        // As a last resort, default to our fallback locale
                        return new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE, LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK, supportedLocales);
                    }
                }
            }
        }
    }
}
