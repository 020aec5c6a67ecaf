package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.Localization;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Handles how and when to show the language changed dialog, by persisting the previous locale
 * when a locale resolution switched the language or suppressed a new language.
 */
public class LanguageChangedDialogCoordinator {

    private static final Locale MAGELLAN_V1_LOCALE = new Locale("en", "US");

    private final LocalizationConfig mLocalizationConfig;

    public LanguageChangedDialogCoordinator(@Nonnull final LocalizationConfig localizationConfig) {
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
    }

    @Nonnull
    public Optional<Locale> getLanguageChangeDialogLocale() {
        // Present only between a resolution that stored a previous locale and the next
        // markDialogAsShown() or clear.
        return mLocalizationConfig.getPreviousLocaleForLanguageChangedDialog();
    }

    public void markDialogAsShown() {
        mLocalizationConfig.clearPreviousLocaleForLanguageChangedDialog();
    }

    /**
     * Persist the previous locale for showing the language changed dialog.
     *
     * @param newLocale new locale
     * @param oldLocale old locale
     * @param localeResolutionReason  locale resolution result reason
     * @param currentLocalizationType Current localization type.
     */
    public void onLocaleResolution(@Nonnull final Locale newLocale,
                                   @Nonnull final Locale oldLocale,
                                   @Nonnull final LocaleInfo.LocaleResolutionReason localeResolutionReason,
                                   @Nonnull final Localization.Type currentLocalizationType) {
        Preconditions.checkNotNull(newLocale, "newLocale");
        Preconditions.checkNotNull(oldLocale, "oldLocale");
        Preconditions.checkNotNull(localeResolutionReason, "localeResolutionReason");
        Preconditions.checkNotNull(currentLocalizationType, "localizationType");

        // For non-IN_APP types any pending dialog locale is cleared, but the reason checks below
        // still run, so one of the two new-language reasons stores a locale again.
        if (currentLocalizationType != Localization.Type.IN_APP) {
            // clear the saved locale if not in app localization pipeline.
            mLocalizationConfig.clearPreviousLocaleForLanguageChangedDialog();
        }

        // Only these two reasons store the old locale; every other reason leaves the stored value
        // as it is.
        if (localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.NEW_LANGAUGE_AVAILABLE)) {
            // A new language replaced the user's preference, so the saved user preference is cleared.
            mLocalizationConfig.clearUserPreferredLocale();
            // oldLocale is the locale in use before the switch.
            mLocalizationConfig.setPreviousLocaleForLanguageChangedDialog(oldLocale);
        } else if (localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.NEW_LANGUAGE_SUPPRESSED)) {
            /*
             *   A new language was available, but is suppressed by user settings.
             */
            mLocalizationConfig.setPreviousLocaleForLanguageChangedDialog(oldLocale);
            // Only ever set to true here; this class never resets the flag.
            mLocalizationConfig.setIsSuppressedLanguageChangedDialog(true);
        }
    }


}
