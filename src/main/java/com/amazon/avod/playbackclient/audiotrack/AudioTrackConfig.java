package com.amazon.avod.playbackclient.audiotrack;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.provider.Settings;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Holds playback audio settings: SERVER values, an INTERNAL toast timestamp and ACCOUNT-level user
 * preferences. One shared instance comes from getInstance().
 */
public class AudioTrackConfig extends ConfigBase {

    /** Whether multi track audio is enabled. **/
    private final ConfigurationValue<Boolean> mIsMultiTrackAudioEnabled =
            newBooleanConfigValue("isMultiTrackAudioEnabled", true, ConfigType.SERVER);

    /** Default audio language for live events. **/
    private final ConfigurationValue<String> mLiveAudioLanguage =
            newStringConfigValue("live_defaultAudioLanguage", "eng", ConfigType.SERVER);

    /**
     * Accessibility audio descriptions platform settings key, which hosts value
     * indicating whether Audio descriptive audio track is to be used by user or not.
     */
    private final ConfigurationValue<String> mAccessibilityAudioDescriptionsPlatformSettingsKey = newStringConfigValue(
            "accessibilityAudioDescriptionsPlatformSettingsKey", "accessibility_audio_descriptions_enabled", ConfigType.SERVER);

    /**
     * Value of flag for platform setting {@link #mAccessibilityAudioDescriptionsPlatformSettingsKey}
     * if user wants to enable audio description track / descriptive content.
     */
    private final ConfigurationValue<String> mAccessibilitySettingsValueForAudioTrackPreference = newStringConfigValue(
            "valueForAccessibilitySettingsAudioDescriptiveFeatureKey", "1", ConfigType.SERVER);

    /**
     * audio track preference as per accessibility settings if set to to be overridden.
     */
    private final ConfigurationValue<String> mAudioSubTypePreferenceBasedOnAccessibilitySettings = newStringConfigValue(
            "audioSubTypePreferenceBasedOnPlatformPreference", "descriptive", ConfigType.SERVER);

    /**
     * key used to indicate if user preference needs to be overridden using platform's accessibility settings.
     */
    private final ConfigurationValue<Boolean> mOverrideUserAudioPreferenceBasedOnPlatformConfig = newBooleanConfigValue(
            "overrideUserAudioPreferenceBasedOnPlatformConfig", false, ConfigType.SERVER);

    /**
     * Time in millis at which the "preferred language unavailable" toast was last shown.
     */
    private final ConfigurationValue<Long> mLastTimeUnavailableToastShownMillis =
            newLongConfigValue("audio_preference_unavailable_last_toast_time", 0L, ConfigType.INTERNAL);

    /** Language preference as an IETF language tag. */
    private final ConfigurationValue<String> mLanguagePreference =
            newStringConfigValue("audio_language", null, ConfigType.ACCOUNT);

    /** Audio track subtype preference, such as "descriptive" */
    private final ConfigurationValue<String> mSubtypePreference =
            newStringConfigValue("audio_track_subtype", null, ConfigType.ACCOUNT);

    /** Index within the language preference to use */
    private final ConfigurationValue<String> mIndexPreference =
            newStringConfigValue("audio_track_index", null, ConfigType.ACCOUNT);

    /** The audio format preferred by a customer for playback. **/
    private final ConfigurationValue<AudioFormat> mCustomerSurroundSoundPreference =
            newEnumConfigValue("customer_surround_sound_preference", AudioFormat.AC_3_7_1, AudioFormat.class, ConfigType.ACCOUNT);

    /** Kill-switch for the customer surround sound preference. **/
    private final ConfigurationValue<Boolean> mEnableCustomerSurroundSoundPreference =
            newBooleanConfigValue("enable_customer_surround_sound_preference", false, ConfigType.SERVER);

    /**
     * Determine whether a customer can see a "preferred language" unavailable toast,
     * which is shown at most once a day.
     */
    public boolean canShowPreferredLanguageUnavailableToast() {
        // The stored default is 0, so before any toast is recorded the elapsed time equals the
        // current epoch millis and the check passes.
        final long timeSinceToastShownMillis = System.currentTimeMillis() - mLastTimeUnavailableToastShownMillis.getValue();
        // Example: shown at 1,000,000 ms, the next toast is allowed from 1,000,000 + 86,400,000 =
        // 87,400,000 ms. A stored time later than the clock gives a negative difference and
        // returns false.
        return timeSinceToastShownMillis >= TimeUnit.DAYS.toMillis(1);
    }

    /**
     * The returned value can contain nulls where there is no preference.
     * @param appContext The application context.
     * @param useLocaleFallback If true, then if no preference at all is set, the user's display
     *            locale will be used to construct an Audio Track consistent with the user's UI
     *            experience. If False, then the stored values are used as they are.
     */
    @Nonnull
    public AudioTrackPreference getAudioTrackPreference(@Nonnull final Context appContext, final boolean useLocaleFallback) {
        String language = mLanguagePreference.getValue();
        String subtype = mSubtypePreference.getValue();
        final String index = mIndexPreference.getValue();

        // Locale fallback applies only when all three stored fields are null or empty. Any single
        // stored field, even only an index, turns it off.
        final boolean noPreferenceExists = Strings.isNullOrEmpty(language)
                && Strings.isNullOrEmpty(subtype)
                && Strings.isNullOrEmpty(index);

        // The fallback fills in only the language. Subtype and index stay as stored, which here
        // means null or empty.
        if (noPreferenceExists && useLocaleFallback) {
            // Use the user's currently selected locale as the Audio Track. IETFUtils.sanitize will
            // attempt to smooth-over common user error in language tag formatting.
            language = IETFUtils.sanitize(Localization.getInstance().getCurrentApplicationLocale().toString());
        }

        // This runs whether or not a stored preference or the locale fallback was used. When it
        // matches, it replaces the stored subtype. A null content resolver skips the override
        // entirely.
        if (mOverrideUserAudioPreferenceBasedOnPlatformConfig.getValue()
                && appContext.getContentResolver() != null) {
            final String enableAudioDescriptionFeatureKeyValue =
                    Settings.Secure.getString(appContext.getContentResolver(),
                            mAccessibilityAudioDescriptionsPlatformSettingsKey.getValue());
            DLog.logf("Accessibility settings value for descriptive Audio track: %s", enableAudioDescriptionFeatureKeyValue);
            // The configured value is the receiver, so an unset platform setting (null) never
            // matches and the subtype is left unchanged. The match ignores case.
            if (mAccessibilitySettingsValueForAudioTrackPreference.getValue()
                    .equalsIgnoreCase(enableAudioDescriptionFeatureKeyValue)) {
                subtype = mAudioSubTypePreferenceBasedOnAccessibilitySettings.getValue();
            }
        }

        return new AudioTrackPreference(language, subtype, index);
    }

    /**
     * @see #getAudioTrackPreference(Context, boolean)
     */
    @Nonnull
    public AudioTrackPreference getAudioTrackPreferenceWithFallback(@Nonnull final Context appContext) {
        return getAudioTrackPreference(appContext, true);
    }


    /**
     * Returns the preferred audio format for the customer.
     *
     * @return preferred customer audio format.
     */
    @Nonnull
    public AudioFormat getCustomerPreferredAudioFormat() {
        // With the switch off, the hard-coded default AC_3_7_1 is returned whatever is stored. The
        // stored value is kept.
        return mEnableCustomerSurroundSoundPreference.getValue() ? mCustomerSurroundSoundPreference.getValue() :
                mCustomerSurroundSoundPreference.getDefaultValue();
    }

    @Nonnull
    public String getLiveAudioLanguage() {
        return mLiveAudioLanguage.getValue();
    }

    public boolean isMultiTrackAudioEnabled() {
        return mIsMultiTrackAudioEnabled.getValue();
    }

    /**
     * Updates the audio track preference. All non-null, non-empty values in the given preference
     * object will overwrite the existing preference for that field. Null and empty values are ignored.
     */
    public void setAudioTrackPreference(@Nonnull final AudioTrackPreference newPref) {
        Preconditions.checkNotNull(newPref, "preference");
        DLog.logf("Updating audio track preferences to %s (null/empty values will be skipped)", newPref);

        final String newLang = newPref.getLanguageCode();
        // Runs on the raw value before the emptiness check, so it also sees null or empty tags.
        IETFUtils.reportIfUnrecognizedLanguageTag(newLang);

        // Null or empty fields never clear a stored value. This method cannot reset a field to "no
        // preference".
        if (!Strings.isNullOrEmpty(newLang)) {
            mLanguagePreference.updateValue(newLang);
        }
        if (!Strings.isNullOrEmpty(newPref.getSubtype())) {
            mSubtypePreference.updateValue(newPref.getSubtype());
        }
        if (!Strings.isNullOrEmpty(newPref.getIndex())) {
            mIndexPreference.updateValue(newPref.getIndex());
        }
    }

    /**
     * Sets the customer preferred audio format.
     *
     * @param customerPreferredAudioFormat Customer preferred audio format for playback.
     */
    public void setCustomerPreferredAudioFormat(@Nonnull final AudioFormat customerPreferredAudioFormat) {
        // With the switch off the call does nothing, and the null check below is not reached
        // either.
        if (mEnableCustomerSurroundSoundPreference.getValue()) {
            mCustomerSurroundSoundPreference.updateValue(Preconditions.checkNotNull(customerPreferredAudioFormat, "format"));
        }
    }

    /**
     * Stores the current time as the time the "preferred language" unavailable toast was shown.
     */
    public void setPreferredLanguageUnavailableToastShownNow() {
        mLastTimeUnavailableToastShownMillis.updateValue(System.currentTimeMillis());
    }

    @Nonnull
    public static AudioTrackConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private so tests can build instances. Everything else goes through getInstance().
     */
    AudioTrackConfig() {
        super("com.amazon.avod.config.AudioTrackConfig");
    }

    /**
     * The holder class loads on the first getInstance() call. JVM class initialization makes this
     * lazy creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final AudioTrackConfig INSTANCE = new AudioTrackConfig();
    }

}
