package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.error.LocalizationErrorCode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Contains locale (and/or resolution) information about the current application
 * and it's associated resolution and status.
 */
public class LocaleInfo {

    /**
     * All four fields are non-null and final; the supported locales are the set this resolution
     * was decided against.
     */
    private final Locale mLocale;
    private final LocaleResolutionReason mLocaleResolutionReason;
    private final ImmutableSet<Locale> mSupportedLocales;
    private final Optional<LocalizationErrorCode> mLocalizationErrorCode;

    /**
     * The reason a locale was selected, and the preference type it corresponds to.
     */
    public enum LocaleResolutionReason {
        // A newly supported locale matched the OS locale.
        NEW_LANGAUGE_AVAILABLE(SetDevicePreferredLanguageServiceClient.PreferenceType.EXPLICIT),

        // A newly supported locale matched the OS locale, but is suppressed by user settings.
        NEW_LANGUAGE_SUPPRESSED(SetDevicePreferredLanguageServiceClient.PreferenceType.EXPLICIT),

        // The user explicitly selected the locale.
        USER_PREFERRED(SetDevicePreferredLanguageServiceClient.PreferenceType.EXPLICIT),

        // The locale matches the operating system's language.
        OS_LANGUAGE(SetDevicePreferredLanguageServiceClient.PreferenceType.IMPLICIT),

        // The locale is the marketplace language.
        MARKETPLACE_LANGUAGE(SetDevicePreferredLanguageServiceClient.PreferenceType.IMPLICIT),

        // The locale is the closest match for the last seen UX locale.
        LDS_FALLBACK(SetDevicePreferredLanguageServiceClient.PreferenceType.IMPLICIT),

        // No better locale was found, so the application's default locale is used.
        APPLICATION_FALLBACK(SetDevicePreferredLanguageServiceClient.PreferenceType.SYSTEM_OVERRIDE),

        // The OS locale match is suppressed, so the application's default locale is used.
        OS_LOCALE_SUPPRESSED(SetDevicePreferredLanguageServiceClient.PreferenceType.SYSTEM_OVERRIDE);

        /**
         * EXPLICIT for the two new-language reasons and USER_PREFERRED, IMPLICIT for OS,
         * marketplace and LDS_FALLBACK, and SYSTEM_OVERRIDE for the two application-default
         * reasons.
         */
        private final SetDevicePreferredLanguageServiceClient.PreferenceType mPreferenceType;

        LocaleResolutionReason(@Nonnull final SetDevicePreferredLanguageServiceClient.PreferenceType preferenceType) {
            mPreferenceType = Preconditions.checkNotNull(preferenceType, "preferenceType");
        }

        /**
         * @return The preference type this resolution reason corresponds to.
         */
        public SetDevicePreferredLanguageServiceClient.PreferenceType getPreferenceType() {
            // Never null; the enum constructor rejects a null preference type.
            return mPreferenceType;
        }
    }

    /**
     * Constructor with no specified error codes.
     * @param locale The {@link java.util.Locale} associated with this locale info.
     * @param localeResolutionReason The reason for selecting the locale selection.
     * @param supportedLocales The {@link com.google.common.collect.ImmutableSet} of supported locales.
     */
    public LocaleInfo(@Nonnull final Locale locale,
                      @Nonnull final LocaleResolutionReason localeResolutionReason,
                      @Nonnull final ImmutableSet<Locale> supportedLocales) {
        // Results built without an error code carry Optional.absent(), never null.
        this(locale, localeResolutionReason, supportedLocales, Optional.<LocalizationErrorCode>absent());
    }

    /**
     * Full constructor.
     * @param locale The {@link java.util.Locale} associated with this locale info.
     * @param localeResolutionReason The reason for selecting the locale selection.
     * @param supportedLocales The {@link com.google.common.collect.ImmutableSet} of supported locales.
     * @param errorCodeOptional An {@link Optional} localization error code.
     */
    public LocaleInfo(@Nonnull final Locale locale,
                      @Nonnull final LocaleResolutionReason localeResolutionReason,
                      @Nonnull final ImmutableSet<Locale> supportedLocales,
                      @Nonnull final Optional<LocalizationErrorCode> errorCodeOptional) {
        this.mLocale = Preconditions.checkNotNull(locale, "locale");
        this.mLocaleResolutionReason = Preconditions.checkNotNull(localeResolutionReason, "localeResolutionReason");
        // Stored as passed; being an ImmutableSet it cannot change afterwards.
        this.mSupportedLocales = Preconditions.checkNotNull(supportedLocales, "supportedLocales");
        this.mLocalizationErrorCode = Preconditions.checkNotNull(errorCodeOptional, "errorCodeOptional");
    }

    /**
     * Equality covers the locale, the reason and the error code, but not the supported locales:
     * two resolutions made against different supported sets compare equal if they picked the same
     * locale for the same reason with the same error.
     */
    @Override
    //CHECKSTYLE:OFF
    public boolean equals(final Object obj) {
    //CHECKSTYLE:ON
        if (obj == this) {
            return true;
        }
        // An instanceof check, so an instance of a subclass can compare equal to a LocaleInfo.
        if (!(obj instanceof LocaleInfo)) {
            return false;
        }

        final LocaleInfo other = (LocaleInfo)obj;

        return Objects.equal(this.mLocale, other.getLocale())
                && Objects.equal(this.mLocaleResolutionReason, other.getLocaleResolutionReason())
                && Objects.equal(this.mLocalizationErrorCode, other.getErrorCode());
    }

    /**
     * @return An {@link Optional} error code for this resolution.
     */
    @Nonnull
    public Optional<LocalizationErrorCode> getErrorCode() {
        return this.mLocalizationErrorCode;
    }

     /**
     * @return The locale used for this locale info.
     */
    @Nonnull
    public Locale getLocale() {
        return this.mLocale;
    }

    /**
     * @return The locale resolution reason.
     */
    @Nonnull
    public LocaleResolutionReason getLocaleResolutionReason() {
        return this.mLocaleResolutionReason;
    }

    /**
     * @return An {@link ImmutableSet} containing the supported locales used to make this locale resolution decision.
     */
    @Nonnull
    public ImmutableSet<Locale> getSupportedLocales() {
        return this.mSupportedLocales;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. A field added to one must be added to
        // the other to keep equal objects with equal hashes.
        return Objects.hashCode(this.mLocale, this.mLocaleResolutionReason, this.mLocalizationErrorCode);
    }

    @Override
    public String toString() {
        // Includes the supported locales, so two equal instances can print differently.
        return MoreObjects.toStringHelper(this)
                .add("locale", mLocale)
                .add("localeResolutionReason", mLocaleResolutionReason)
                .add("supportedLocales", mSupportedLocales)
                .add("localizationErrorCode", mLocalizationErrorCode)
                .toString();
    }
}
