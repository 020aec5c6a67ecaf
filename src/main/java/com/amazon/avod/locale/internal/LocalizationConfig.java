package com.amazon.avod.locale.internal;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.core.Framework;
import com.amazon.avod.locale.Localization.Type;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LocalizationConfig extends ConfigBase {

    public static final String DEFAULT_STRING_SET_ID = "android-all-2";

    // Legacy UK English locale.
    public static final Locale LEGACY_ENGLISH_UK = new Locale("en", "GB");

    public static final Locale GLOBAL_ENGLISH = new Locale("en", "US");
    /**
     * A default {@link ImmutableSet} of locales available in MLV2, used as the default for the
     * server-provided supported locale list.
     */
    public static final ImmutableSet<Locale> MAGELLAN_V2_SUPPORTED_LOCALES = ImmutableSet.<Locale>builder()
        .add(GLOBAL_ENGLISH)
        .add(new Locale("es", "ES"))
        .add(new Locale("fr", "FR"))
        .add(new Locale("it", "IT"))
        .add(new Locale("pt", "BR"))
        .add(new Locale("de", "DE"))
        .build();

    /**
     * A default {@link ImmutableSet} of locales containing only locales available in the client at
     * compile time.
     */
    public static final ImmutableSet<Locale> COMPILE_TIME_SUPPORTED_LOCALES = ImmutableSet.<Locale>builder()
        .addAll(MAGELLAN_V2_SUPPORTED_LOCALES)
        .add(LEGACY_ENGLISH_UK)
        .add(new Locale("ja", "JP"))
        .add(new Locale("nl", "NL"))
        .build();
    
    /**
     * The default set of locales which should display their locale variation.
     */
    public static final ImmutableSet<Locale> LOCALES_WITH_VARIATION =
            ImmutableSet.<Locale>builder()
            .add(new Locale("pt", "BR"))
            .build();

    /**
     * Offered only in debug and internal beta builds; see getSupportedLocales.
     */
    public static final Locale AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE = new Locale("en",
            "XD");
    public static final ImmutableSet<Locale> AMAZON_PSEUDO_LOCALIZATION_LOCALES =
            ImmutableSet.<Locale>builder()
                        .add(AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE)
                        .build();
    /**
     * Maps the en_XA locale to en_XD, so both resolve to the same pseudo-localization locale.
     */
    public static final ImmutableMap<Locale, Locale> ANDROID_PSEUDO_LOCALIZATION_MAPPING =
            ImmutableMap.<Locale, Locale>builder()
                    .put(new Locale("en", "XA"), AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE)
                    .build();

    /**
     * Locales in this map carry a fixed display name string instead of one derived from the
     * Locale.
     */
    public static final ImmutableMap<Locale, String> LOCALES_WITH_CUSTOM_DISPLAY_NAMES =
            ImmutableMap.<Locale, String>builder()
                    .put(AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE,
                         "[\u59cb\u59cb\u00c8\u0144\u011f\u0142\u012b\u015bh\u308a\u308a]   (en_XD)")
                    .put(new Locale("zh", "CN"), "简体中文")
                    .put(new Locale("zh", "TW"), "繁體中文")
                    .put(new Locale("id", "ID"), "Bahasa Indonesia")
                    .build();

    // Default close-match mapping of regional Chinese locales to zh_TW
    public static final String REFINED_CLOSE_MATCH_LOCALIZATION_MAPPING =
            "zh_HK:zh_TW,zh_SG:zh_TW,zh_MO:zh_TW,zh_CA:zh_TW,zh_AU:zh_TW,zh_GB:zh_TW,zh_US:zh"
                    + "_TW";

    /**
     * Guards initialize; see the start call there.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    // Set once the values of the legacy config have been migrated
    private final ConfigurationValue<Boolean> mLocalizationPersistenceUpgrade =
            newBooleanConfigValue("localizationPersistenceUpgradeComplete", false,
                    ConfigType.LOCALIZATION);

    /**
     * Server-provided default; a debug type set through setDebugLocalizationType takes precedence
     * in beta and debug builds.
     */
    private final ConfigurationValue<Type> mLocalizationType =
        newEnumConfigValue("localizationType", Type.IN_APP,
                           Type.class, ConfigType.SERVER);

    /**
     * Null by default, meaning no override.
     */
    private final ConfigurationValue<Type> mDebugLocalizationType =
            newEnumConfigValue("debugLocalizationType", null, Type.class,
                               ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mLastDisplayedLocale =
            newLocaleConfigValue("lastDisplayedLocale", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Type> mLastDisplayedLocalizationType =
            newEnumConfigValue("lastDisplayedLocalizationType", null, Type.class,
                               ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mLastReportedLocaleToLDS =
            newLocaleConfigValue("lastReportedLocaleToLDS", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mUserPreferredLocale =
            newLocaleConfigValue("userPreferredLocale", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mLastSeenUxLocale =
            newLocaleConfigValue("lastSeenUxLocale", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mLastSeenPreferredLanguage =
            newLocaleConfigValue("lastSeenPreferredLanguage", null, ConfigType.LOCALIZATION);

    /**
     * Server-provided; debug, unreleased and pseudo-localization locales are added on read by
     * getSupportedLocales.
     */
    private final ConfigurationValue<ImmutableSet<Locale>> mSupportedLocaleSet =
            newLocaleSetConfigValue("supportedLocaleList", MAGELLAN_V2_SUPPORTED_LOCALES,
                                    ConfigType.SERVER);

    private final ConfigurationValue<ImmutableSet<Locale>> mUnreleasedSupportedLocaleSet =
            newLocaleSetConfigValue("unreleasedSupportedLocaleList", ImmutableSet.of(),
                                    ConfigType.LOCALIZATION);

    private final ConfigurationValue<ImmutableSet<Locale>> mDebugSupportedLocaleSet =
            newLocaleSetConfigValue("debugSupportedLocaleList", ImmutableSet.of(),
                                    ConfigType.LOCALIZATION);

    private final ConfigurationValue<ImmutableSet<Locale>> mLastResolvedSupportedLocaleSet =
            newLocaleSetConfigValue("lastResolvedSupportedLocaleSet", MAGELLAN_V2_SUPPORTED_LOCALES,
                                    ConfigType.LOCALIZATION);

    private final ConfigurationValue<ImmutableSet<Locale>> mLocalesWithVariation =
            newLocaleSetConfigValue("localesWithVariation", LOCALES_WITH_VARIATION,
                                    ConfigType.SERVER);

    private final ConfigurationValue<ImmutableSet<Locale>> mNewLocalesWithStrings =
            newLocaleSetConfigValue("localesWithStrings", ImmutableSet.of(), ConfigType.LOCALIZATION);

    private final ConfigurationValue<Boolean> mShouldUseHardCodedStringOverrides =
            newBooleanConfigValue("shouldUseHardCodedStringOverrides", false,
                                  ConfigType.LOCALIZATION);

    private final ConfigurationValue<String> mBorgStringSetId =
            newStringConfigValue("borgStringSetId", DEFAULT_STRING_SET_ID, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldUseGlobalEnglishFromLMS =
            newBooleanConfigValue("shouldUseGlobalEnglishFromLMS", true, ConfigType.SERVER);

    private final ConfigurationValue<Locale> mPreviousLocaleForLanguageChangedDialog =
            newLocaleConfigValue("previousLocaleForLanguageChangedDialog", null,
                                 ConfigType.LOCALIZATION);

    private final ConfigurationValue<Boolean> mShouldAppendStringIds =
            newBooleanConfigValue("shouldAppendStringIds", false, ConfigType.LOCALIZATION);

    /**
     * The default string is split into entries by "," and into key and value by ":".
     */
    private final ConfigurationValue<Map<String, String>> mRefinedCloseMatchLocaleMap =
            newStringMapConfigValue("refinedCloseMatchLocaleMap",
                                    REFINED_CLOSE_MATCH_LOCALIZATION_MAPPING, ",", ":",
                                    ConfigType.SERVER);

    private final ConfigurationValue<ImmutableSet<Locale>> mLocaleSuppressAutoSelectSet =
            newLocaleSetConfigValue("localeSuppressAutoSelectSet", ImmutableSet.of(),
                                    ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mIsSuppressedLanguageChangedDialog =
            newBooleanConfigValue("isSuppressedLanguageChangedDialog", false,
                                  ConfigType.LOCALIZATION);

    /**
     * Instances are obtained through getInstance; the protected constructor leaves room for
     * subclasses.
     */
    protected LocalizationConfig() {
        super("Localization");
    }

    /**
     * @return instance
     */
    public static LocalizationConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Copies the values of the legacy Localization Config {@link LegacyLocalizationConfig}
     */
    private void performUpgrade() {
        // The legacy config uses the same "Localization" name and the same keys, but reads them
        // under PERSISTENT, ACCOUNT and INTERNAL types, while this class stores them under
        // LOCALIZATION. Server-typed values are not copied; they keep their own defaults.
        final LegacyLocalizationConfig localizationConfig = LegacyLocalizationConfig.getInstance();
        mLastDisplayedLocalizationType.updateValue(localizationConfig.mLastDisplayedLocalizationType.getValue());
        mLastDisplayedLocale.updateValue(localizationConfig.mLastDisplayedLocale.getValue());
        mLastResolvedSupportedLocaleSet.updateValue(localizationConfig.mLastResolvedSupportedLocaleSet.getValue());
        mUserPreferredLocale.updateValue(localizationConfig.mUserPreferredLocale.getValue());
        mUnreleasedSupportedLocaleSet.updateValue(localizationConfig.mUnreleasedSupportedLocaleSet.getValue());
        mDebugSupportedLocaleSet.updateValue(localizationConfig.mDebugSupportedLocaleSet.getValue());
        mShouldUseHardCodedStringOverrides.updateValue(localizationConfig.mShouldUseHardCodedStringOverrides.getValue());
        mShouldAppendStringIds.updateValue(localizationConfig.mShouldAppendStringIds.getValue());
        mDebugLocalizationType.updateValue(localizationConfig.mDebugLocalizationType.getValue());
        mLastReportedLocaleToLDS.updateValue(localizationConfig.mLastReportedLocaleToLDS.getValue());
        mNewLocalesWithStrings.updateValue(localizationConfig.mNewLocalesWithStrings.getValue());
        mPreviousLocaleForLanguageChangedDialog.updateValue(localizationConfig.mPreviousLocaleForLanguageChangedDialog.getValue());
        // These two are not taken from the legacy config. They are seeded with the current
        // TerritoryConfig values instead of being left null; an unparseable or absent value stores
        // null.
        mLastSeenUxLocale.updateValue(LocaleResolutionUtils.toOptionalLocale(TerritoryConfig.getInstance().getUxLocale()).orNull());
        mLastSeenPreferredLanguage.updateValue(LocaleResolutionUtils.toOptionalLocale(TerritoryConfig.getInstance().getPreferredLanguage()).orNull());
    }

    /**
     * Replaces the singleton with a new instance.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // Only the singleton is replaced; values stored by the config system are not cleared by
        // this.
        SingletonHolder.sInstance = new LocalizationConfig();
    }

    /**
     * Remove the previous displayed locale used in the tracking the preference language
     */
    public void clearPreviousLocaleForLanguageChangedDialog() {
        // Null is the cleared state; the getter then returns absent.
        mPreviousLocaleForLanguageChangedDialog.updateValue(null);
    }

    /**
     * Removed persisted user preferred locale.
     */
    public void clearUserPreferredLocale() {
        // Null is the cleared state; getUserPreferredLocale then returns absent.
        mUserPreferredLocale.updateValue(null);
    }

    /**
     * Gets the Debug Localization type for when app in Debug mode or beta.
     * Returns Optional.absent() if Localization Type is not set.
     * @return {@link com.google.common.base.Optional<Type>} debugLocalizationType {@link Type}
     */
    @Nonnull
    public Optional<Type> getDebugLocalizationType() {
        // A stored debug type is ignored unless the build is beta or the debug configuration is
        // enabled.
        if (!BetaConfig.getInstance().isBeta() && !Framework.isDebugConfigurationEnabled()) {
            return Optional.absent();
        }

        return Optional.fromNullable(mDebugLocalizationType.getValue());
    }

    /**
     * Gets locales that has debug livecode in PCS
     * @return {@link ImmutableSet<Locale>} set of Locales
     */
    @Nonnull
    public ImmutableSet<Locale> getDebugSupportedLocales() {
        // Without the extra server, unreleased and pseudo locales that getSupportedLocales adds.
        return mDebugSupportedLocaleSet.getValue();
    }

    /**
     * Gets if language changed dialog was suppressed when user attempted to change the language
     *
     * @return boolean value is language changed dialog was suppressed
     */
    public boolean getIsSuppressedLanguageChangedDialog() {
        return mIsSuppressedLanguageChangedDialog.getValue();
    }

    public Optional<Locale> getLastDisplayedLocale() {
        return Optional.fromNullable(mLastDisplayedLocale.getValue());
    }

    public Optional<Type> getLastDisplayedLocalizationType() {
        return Optional.fromNullable(mLastDisplayedLocalizationType.getValue());
    }

    public Optional<Locale> getLastReportedLanguageToLDS() {
        return Optional.fromNullable(mLastReportedLocaleToLDS.getValue());
    }

    @Nonnull
    public ImmutableSet<Locale> getLastResolvedSupportedLocaleSet() {
        return mLastResolvedSupportedLocaleSet.getValue();
    }

    /**
     * Gets the last seen preferredLanguage from {@link TerritoryConfig#getPreferredLanguage()}, used for
     * tracking if the language has been changed
     *
     * @return {@link com.google.common.base.Optional<Locale>} last seen preferred language
     */
    @Nonnull
    public Optional<Locale> getLastSeenPreferredLanguage() {
        return Optional.fromNullable(mLastSeenPreferredLanguage.getValue());
    }

    @Nonnull
    public Optional<Locale> getLastSeenUxLocale() {
        return Optional.fromNullable(mLastSeenUxLocale.getValue());
    }

    /**
     * Empty unless the server provides a set.
     */
    public ImmutableSet<Locale> getLocaleSuppressAutoSelectSet() {
        return mLocaleSuppressAutoSelectSet.getValue();
    }

    @Nonnull
    public ImmutableSet<Locale> getLocalesWithStrings() {
        // The compile-time locales are always included, even when no downloaded locales are
        // stored. With nothing stored this yields the 9 compile-time locales.
        return ImmutableSet.copyOf(Sets.union(mNewLocalesWithStrings.getValue(), COMPILE_TIME_SUPPORTED_LOCALES));
    }

    /**
     * Gets the Localization type for the application.
     * @return {@link Type} localization type
     */
    @Nonnull
    public Type getLocalizationType() {
        // The debug localization type, when set, takes precedence
        return getDebugLocalizationType().or(mLocalizationType.getValue());
    }

    @Nonnull
    public ImmutableSet<Locale> getNewLocalesWithStrings() {
        return mNewLocalesWithStrings.getValue();
    }

    /**
     * Get the previous locale this is the user had selected to determine if a language changed dialog should
     * be shown
     *
     * @return Previous {@link Locale} user selected in the dialog
     */
    public Optional<Locale> getPreviousLocaleForLanguageChangedDialog() {
        return Optional.fromNullable(mPreviousLocaleForLanguageChangedDialog.getValue());
    }

    public Map<String, String> getRefinedCloseMatchLocaleMap() {
        return mRefinedCloseMatchLocaleMap.getValue();
    }

    public String getStringSetId() {
        return mBorgStringSetId.getValue();
    }

    /**
     * Gets locales that has live strings in PCS. Debug, unreleased and (for debug or internal beta
     * builds) pseudo-localization locales are added to them.
     * @return locale that has live strings.
     */
    @Nonnull
    public ImmutableSet<Locale> getSupportedLocales() {
        final ImmutableSet<Locale> unreleasedSupportedLocales =
                mUnreleasedSupportedLocaleSet.getValue();
        final ImmutableSet<Locale> debugSupportedLocales = mDebugSupportedLocaleSet.getValue();
        final ImmutableSet<Locale> supportedLocales = mSupportedLocaleSet.getValue();
        // Pseudo-localization locales are only offered in debug and internal beta builds
        final ImmutableSet<Locale> amazonPseudoLocalizationLocales =
            (Framework.isDebugConfigurationEnabled() || BetaConfig.getInstance()
                    .isInternalBeta()) ? AMAZON_PSEUDO_LOCALIZATION_LOCALES : ImmutableSet.of();


        // In debug and internal beta builds the pseudo-localization set is never empty, so this
        // branch is always taken there. Sets.union iterates its first set and then only the new
        // elements of the second, so the copy lists debug locales first, then server, unreleased
        // and pseudo ones. Example: debug {ja_JP}, the six default server locales, no unreleased
        // locales and {en_XD} give 8 locales, starting with ja_JP.
        if (!unreleasedSupportedLocales.isEmpty() || !debugSupportedLocales.isEmpty() ||
            !amazonPseudoLocalizationLocales.isEmpty()) {
            return ImmutableSet
                    .copyOf(Sets.union(Sets.union(Sets.union(debugSupportedLocales,
                                                             supportedLocales),
                                                  unreleasedSupportedLocales),
                                       amazonPseudoLocalizationLocales));
        } else {
            // With no extra locales, the server-provided set is returned as is, without a copy.
            return supportedLocales;
        }
    }

    @Nonnull
    public ImmutableSet<Locale> getUnreleasedSupportedLocales() {
        return mUnreleasedSupportedLocaleSet.getValue();
    }

    /**
     * Gets the user's preferred locale
     * @return  {@link com.google.common.base.Optional<Locale>} user preferred locale
     */
    @Nonnull
    public Optional<Locale> getUserPreferredLocale() {
        return Optional.fromNullable(mUserPreferredLocale.getValue());
    }

    /**
     * Migrates the legacy values once, guarded by the initialization latch.
     */
    public void initialize() {
        // The latch is started before the upgrade check so that the one-time copy below runs
        // inside it; 30 ms is the limit passed to the latch for this start.
        mInitializationLatch.start(30, TimeUnit.MILLISECONDS);

        // The flag is written only after every value has been copied, so a run that stops partway
        // leaves it false and the whole copy is repeated on the next call. Once true, later calls
        // skip the copy and no longer read the legacy values.
        if (!mLocalizationPersistenceUpgrade.getValue()) {
            performUpgrade();
            mLocalizationPersistenceUpgrade.updateValue(true);
        }

        mInitializationLatch.complete();
    }

    /**
     * Sets the Debug Localization type for when app in Debug mode.
     * @param debugLocalizationType {@link Type}
     */
    public void setDebugLocalizationType(@Nullable final Type debugLocalizationType) {
        // Null is accepted here and clears the override, unlike the other setters, which reject
        // null.
        mDebugLocalizationType.updateValue(debugLocalizationType);
    }

    /**
     * Sets locales that has debug live in PCS
     * @param debugSupportedLocaleSet {@link ImmutableSet<Locale>} debug locales.
     */
    public void setDebugSupportedLocales(@Nonnull final ImmutableSet<Locale> debugSupportedLocaleSet) {
        // Throws NullPointerException on null; use an empty set to clear the debug locales.
        Preconditions.checkNotNull(debugSupportedLocaleSet, "debugSupportedLocaleSet");
        mDebugSupportedLocaleSet.updateValue(debugSupportedLocaleSet);
    }

    /**
     * Sets language changed dialog was suppressed when user attempted to change the language
     *
     * @param isSuppressed if language changed dialog was suppressed
     */
    public void setIsSuppressedLanguageChangedDialog(final boolean isSuppressed) {
        mIsSuppressedLanguageChangedDialog.updateValue(isSuppressed);
    }

    /**
     * Sets locale as last displayed.
     * @param locale {@link Locale}
     */
    public void setLastDisplayedLocale(@Nonnull final Locale locale) {
        // Throws NullPointerException on null; there is no method to clear this value.
        Preconditions.checkNotNull(locale, "locale");
        mLastDisplayedLocale.updateValue(locale);
    }

    /**
     * Sets localization type used to display locale
     * @param localizationType     {@link Type} used to display content
     */
    public void setLastDisplayedLocalizationType(@Nonnull final Type localizationType) {
        Preconditions.checkNotNull(localizationType, "lastDisplayedLocalizationType");
        mLastDisplayedLocalizationType.updateValue(localizationType);
    }

    /**
     * Sets the last language selection reported to LDS
     *
     * @param lastLocale the language selection that was reported to LDS
     */
    public void setLastReportedLanguageSelectionToLDS(@Nonnull final Locale lastLocale) {
        Preconditions.checkNotNull(lastLocale, "locale");
        mLastReportedLocaleToLDS.updateValue(lastLocale);
    }

    /**
     * Sets the last resolved set of supported locales
     * @param localeSet {@link ImmutableSet<Locale>} locales that has live strings.
     */
    public void setLastResolvedSupportedLocaleSet(@Nonnull final ImmutableSet<Locale> localeSet) {
        Preconditions.checkNotNull(localeSet, "lastResolvedSupportedLocaleSet");
        mLastResolvedSupportedLocaleSet.updateValue(localeSet);
    }

    /**
     * Set the new locale seen for {@link TerritoryConfig#getPreferredLanguage()} used for tracking if it has been changed
     *
     * @param lastSeenPreferredLanguage set new preferred language
     */
    public void setLastSeenPreferredLanguage(@Nonnull final Optional<Locale> lastSeenPreferredLanguage) {
        // An absent Optional stores null, which reads back as absent.
        mLastSeenPreferredLanguage.updateValue(lastSeenPreferredLanguage.orNull());
    }

    public void setLastSeenUxLocale(@Nonnull final Optional<Locale> lastSeenUxLocale) {
        // An absent Optional stores null, which reads back as absent.
        mLastSeenUxLocale.updateValue(lastSeenUxLocale.orNull());
    }

    /**
     * Sets the locale, used to track if the dialog comes with the previous being the locale
     *
     * @param previousDisplayedLocale the current displayed locale that is set from the language changed dialog
     */
    public void setPreviousLocaleForLanguageChangedDialog(@Nonnull final Locale previousDisplayedLocale) {
        Preconditions.checkNotNull(previousDisplayedLocale, "locale");
        mPreviousLocaleForLanguageChangedDialog.updateValue(previousDisplayedLocale);
    }

    public void setShouldAppendStringIds(final boolean shouldAppend) {
        mShouldAppendStringIds.updateValue(shouldAppend);
    }

    /**
     * Sets unreleased supported locales
     * @param unreleasedSupportedLocaleSet {@link ImmutableSet<Locale>} unreleased locales.
     */
    public void setUnreleasedSupportedLocales(@Nonnull final ImmutableSet<Locale> unreleasedSupportedLocaleSet) {
        Preconditions.checkNotNull(unreleasedSupportedLocaleSet, "unreleasedSupportedLocaleSet");
        mUnreleasedSupportedLocaleSet.updateValue(unreleasedSupportedLocaleSet);
    }

    /**
     * Sets locale that is preferred by the user
     * @param userPreferredLocale {@link Locale} that is user preferred locale.
     */
    public void setUserPreferredLocale(@Nonnull final Locale userPreferredLocale) {
        // Throws NullPointerException on null; use clearUserPreferredLocale to remove the value.
        Preconditions.checkNotNull(userPreferredLocale, "locale");
        mUserPreferredLocale.updateValue(userPreferredLocale);
    }

    public boolean shouldAppendStringIds() {
        return mShouldAppendStringIds.getValue();
    }

    /**
     * Locale equality compares language, country and variant, so a bare "pt" does not match pt_BR.
     */
    public boolean shouldDisplayLocaleVariation(final Locale languageChoice) {
        return mLocalesWithVariation.getValue().contains(languageChoice);
    }

    public boolean shouldUseGlobalEnglishFromLMS() {
        return mShouldUseGlobalEnglishFromLMS.getValue();
    }

    public boolean shouldUseHardCodedStringOverrides() {
        return mShouldUseHardCodedStringOverrides.getValue();
    }

    public void updateNewLocalesWithStrings(@Nonnull final ImmutableSet<Locale> newLocalesWithStrings) {
        Preconditions.checkNotNull(newLocalesWithStrings, "localesWithStrings");
        // Replaces the stored set instead of merging; compile-time locales are added back by
        // getLocalesWithStrings.
        mNewLocalesWithStrings.updateValue(newLocalesWithStrings);
    }

    /**
     * Gives access to the values persisted by the earlier version of this config, read once
     * by {@link #performUpgrade()}.
     */
    private static class LegacyLocalizationConfig extends ConfigBase {

        public static final String DEFAULT_STRING_SET_ID = "android-all-2";
        final ConfigurationValue<Type> mDebugLocalizationType =
                newEnumConfigValue("debugLocalizationType", null, Type.class,
                        ConfigType.PERSISTENT);

        final ConfigurationValue<Locale> mLastDisplayedLocale =
                newLocaleConfigValue("lastDisplayedLocale", null, ConfigType.PERSISTENT);
        final ConfigurationValue<Type> mLastDisplayedLocalizationType =
                newEnumConfigValue("lastDisplayedLocalizationType", null, Type.class,
                        ConfigType.PERSISTENT);
        final ConfigurationValue<Locale> mLastReportedLocaleToLDS =
                newLocaleConfigValue("lastReportedLocaleToLDS", null, ConfigType.PERSISTENT);
        /**
         * Stored per account in the legacy config, unlike the other legacy values.
         */
        final ConfigurationValue<Locale> mUserPreferredLocale =
                newLocaleConfigValue("userPreferredLocale", null, ConfigType.ACCOUNT);
        final ConfigurationValue<ImmutableSet<Locale>> mUnreleasedSupportedLocaleSet =
                newLocaleSetConfigValue("unreleasedSupportedLocaleList", ImmutableSet.of(),
                        ConfigType.PERSISTENT);
        final ConfigurationValue<ImmutableSet<Locale>> mDebugSupportedLocaleSet =
                newLocaleSetConfigValue("debugSupportedLocaleList", ImmutableSet.of(),
                        ConfigType.PERSISTENT);
        final ConfigurationValue<ImmutableSet<Locale>> mLastResolvedSupportedLocaleSet =
                newLocaleSetConfigValue("lastResolvedSupportedLocaleSet", MAGELLAN_V2_SUPPORTED_LOCALES,
                        ConfigType.PERSISTENT);
        final ConfigurationValue<ImmutableSet<Locale>> mNewLocalesWithStrings =
                newLocaleSetConfigValue("localesWithStrings", ImmutableSet.of(), ConfigType.PERSISTENT);
        final ConfigurationValue<Boolean> mShouldUseHardCodedStringOverrides =
                newBooleanConfigValue("shouldUseHardCodedStringOverrides", false, ConfigType.INTERNAL);
        private final ConfigurationValue<Locale> mPreviousLocaleForLanguageChangedDialog =
                newLocaleConfigValue("previousLocaleForLanguageChangedDialog", null, ConfigType.INTERNAL);
        final ConfigurationValue<Boolean> mShouldAppendStringIds =
                newBooleanConfigValue("shouldAppendStringIds", false, ConfigType.INTERNAL);

        protected LegacyLocalizationConfig() {
            super("Localization");
        }

        public static LegacyLocalizationConfig getInstance() {
            return LegacyLocalizationConfig.SingletonHolder.INSTANCE;
        }

        /**
         * Built on first use, which for this class is the call in performUpgrade.
         */
        private static class SingletonHolder {
            private static final LegacyLocalizationConfig INSTANCE = new LegacyLocalizationConfig();
        }
    }

    private static class SingletonHolder {
        /**
         * Volatile so that a replacement made by resetInstance is seen by other threads. The
         * holder class defers construction until the first getInstance call.
         */
        private static volatile LocalizationConfig sInstance = new LocalizationConfig();
    }

}
