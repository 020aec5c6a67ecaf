package com.amazon.avod.playbackclient.subtitle.internal;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.OnConfigChangeListener;
import com.amazon.avod.config.OnConfigChangeUpdater;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.amazon.avod.util.Constants;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * SubtitleConfig - Manages subtitle configuration.
 */
@NotThreadSafe
public class SubtitleConfig extends ConfigBase {
    /**
     * Every config key created below is registered under this namespace through the superclass
     * constructor.
     */
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.captions";
    @VisibleForTesting
    static final String RELATIVE_PATH_ON_DISK = "closedcaptioning";

    private final OnConfigChangeUpdater mDismissableDialogConfigChangeUpdater;
    private final SubtitleTextSizeRationalizer mTextSizeRationalizer;
    private final ConfigurationValue<String> mDefaultLanguageCodes;
    private final ConfigurationValue<Boolean> mSupportsMultipleLanguages;
    private final ConfigurationValue<Long> mSubtitleUpdatePollMillis;
    private final ConfigurationValue<String> mDefaultLanguageCode;
    private final ConfigurationValue<String> mDefaultSubtitleType;
    private final ConfigurationValue<Boolean> mIsDynamicPositioningEnabled;
    private final ConfigurationValue<Boolean> mShouldShowPreferredLanguageUnavailableToast;
    private final ConfigurationValue<Boolean> mAllowSelectingUiLanguageAsFallback;
    private final ConfigurationValue<Boolean> mUpdateSubtitlesOnConfigChangeDuringPlayback;
    private final ConfigurationValue<Boolean> mEnableRetriableSubtitleDownloads;
    private final ConfigurationValue<Boolean> mIsSubtitleLanguageFilteringEnabled;
    private final ConfigurationValue<Boolean> mIsNarrativeLanguageFilteringEnabled;
    private final ConfigurationValue<Boolean> mShouldUseTTMLV2Parser;
    private final ConfigurationValue<Boolean> mShouldParseRegionStyle;
    private final ConfigurationValue<Boolean> mIsTTMLV2FullySupported;
    private final ConfigurationValue<Boolean> mShouldTrimNewLineOverflow;

    private final ConfigurationValue<Boolean> mIsSubtitlesEnabledDuringPlayback;
    private final ConfigurationValue<String> mPreferredLanguageCode;
    private final ConfigurationValue<String> mPreferredSubtitleType;
    private final ConfigurationValue<Integer> mPreferredTextSize;
    private final ConfigurationValue<Integer> mPreferredPresetNumber;
    private final ConfigurationValue<Boolean> mHasShownPreferredLanguageUnavailableToast;

    // Attributes that are not supposed to be persisted in a configuration but will be used in the context of
    // a single subtitles change operation via setSubtitlePreferences()
    private SubtitlePresetSource mPresetSource = SubtitlePresetSource.DEFAULT;
    private boolean mSubtitleSettingsEnabled = true;

    /**
     * Singleton holder - Thread-safe Singleton using the Initialization-on-demand holder approach.
     */
    private static final class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance() call, so the instance is
         * built once and lazily. Later use of the instance is still not thread-safe.
         */
        private static final SubtitleConfig INSTANCE = new SubtitleConfig();
    }

    @VisibleForTesting
    SubtitleConfig() {
        this(new OnConfigChangeUpdater(), new SubtitleTextSizeRationalizer());
    }

    @VisibleForTesting
    SubtitleConfig(@Nonnull final OnConfigChangeUpdater onConfigChangeUpdater,
                   @Nonnull final SubtitleTextSizeRationalizer rationalizer) {
        super(LOCAL_NAMESPACE);
        mDismissableDialogConfigChangeUpdater = Preconditions.checkNotNull(onConfigChangeUpdater,
                "onConfigChangeUpdater");
        mTextSizeRationalizer = Preconditions.checkNotNull(rationalizer, "rationalizer");

        // Creating Server Side Configurations
        mDefaultLanguageCodes = newStringConfigValue("closedcaptioning_defaultCodes", "en-us,eng-us,en_us,eng_us",
                ConfigType.SERVER);
        mSupportsMultipleLanguages = newBooleanConfigValue("captions_supports_multiple_languages", true, ConfigType.SERVER);
        // Default poll interval is 500 ms.
        mSubtitleUpdatePollMillis = newLongConfigValue("SubtitleUpdatePollMillis", 500L, ConfigType.SERVER);
        mDefaultLanguageCode = newStringConfigValue("closedcaption_preferred_default_language_code", "en-US", ConfigType.SERVER);
        // Stored as the enum constant name so getSubtitlePreferences() can turn it back with
        // SubtitleType.valueOf.
        mDefaultSubtitleType = newStringConfigValue("preferred_default_type", SubtitleType.AUDIO.name(), ConfigType.SERVER);
        mIsDynamicPositioningEnabled = newBooleanConfigValue("isDynamicSubtitlePositioningEnabled", true, ConfigType.SERVER);
        mShouldShowPreferredLanguageUnavailableToast =
                newBooleanConfigValue("show_subtitle_preference_unavailable_toast", true, ConfigType.SERVER);
        mAllowSelectingUiLanguageAsFallback = newBooleanConfigValue(
                "captions_allow_selecting_ui_language_fallback", true, ConfigType.SERVER);
        mUpdateSubtitlesOnConfigChangeDuringPlayback =
                newBooleanConfigValue("update_subtitles_on_config_change_during_playback", true, ConfigType.SERVER);
        mEnableRetriableSubtitleDownloads = newBooleanConfigValue("captions_enableRetriableDownloads", true, ConfigType.SERVER);
        mIsSubtitleLanguageFilteringEnabled = newBooleanConfigValue("subtitle_enableFilteringByTrackGroupId", false, ConfigType.SERVER);
        mIsNarrativeLanguageFilteringEnabled = newBooleanConfigValue("narrative_enableFilteringByTrackGroupId", true, ConfigType.SERVER);
        mShouldUseTTMLV2Parser = newBooleanConfigValue("subtitle_shouldUseTTMLV2Parser", true, ConfigType.SERVER);
        mShouldParseRegionStyle = newBooleanConfigValue("subtitle_shouldParseRegionStyle", true, ConfigType.SERVER);
        mIsTTMLV2FullySupported = newBooleanConfigValue("subtitle_isTTMLV2FullySupported", false, ConfigType.SERVER);
        mShouldTrimNewLineOverflow = newBooleanConfigValue("subtitle_shouldTrimNewLineOverflow", true, ConfigType.SERVER);

        // Creating Internal Device Configurations
        mIsSubtitlesEnabledDuringPlayback = newBooleanConfigValue("show_cc_during_playback", false, ConfigType.INTERNAL);
        // The internal defaults read the server defaults at this point, so the server values must
        // be created first. Only the value read here becomes the default; a later server change
        // does not alter it.
        mPreferredLanguageCode = newStringConfigValue("preferred_caption_language_code", mDefaultLanguageCode.getValue(), ConfigType.INTERNAL);
        mPreferredSubtitleType = newStringConfigValue("preferred_caption_type", mDefaultSubtitleType.getValue(), ConfigType.INTERNAL);
        mPreferredTextSize = newIntConfigValue("preferred_caption_text_size", 100, ConfigType.INTERNAL);
        mPreferredPresetNumber = newIntConfigValue("preferred_caption_preset_number", 0, ConfigType.INTERNAL);
        mHasShownPreferredLanguageUnavailableToast = newBooleanConfigValue("has_shown_subtitle_preference_unavailable_toast",
                false, ConfigType.INTERNAL);
    }

    public static final SubtitleConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Forced languages get a "narrative" prefix and others get "subtitle", so a forced and a
     * normal track with the same code and type map to different files. For example, non-forced
     * en-US of type AUDIO gives "subtitle_en-US_AUDIO_<urlType>.xml".
     */
    private String getSubtitleFileName(final SubtitleLanguage language, final Constants.URLType urlType) {
        return String.format("%s_%s_%s_%s.xml",
                language.isForced() ? "narrative" : "subtitle",
                language.getLanguageCode(),
                language.getSubtitleType().name(),
                urlType.name());
    }

    /**
     * Marks the config as changed to notify registered listeners.
     */
    private void onConfigChanged() {
        // Listeners registered through registerOnConfigChangeListener are notified through this
        // updater.
        mDismissableDialogConfigChangeUpdater.onConfigChanged();
    }

    /**
     * @return Whether to allow selecting the UI language as a fallback.
     */
    public boolean allowSelectingUiLanguageAsFallback() {
        return mAllowSelectingUiLanguageAsFallback.getValue();
    }

    /**
     * Determines whether the "Preferred Language Unavailable" toast can be shown. If a toast has been
     * shown before, an additional config flag allows to overwrite that and show additional toasts.
     *
     * @return True if the toast can be shown, false otherwise.
     */
    public boolean canShowPreferredLanguageUnavailableToast() {
        // The server flag forces the toast every time. Otherwise it shows only until
        // setPreferredLanguageUnavailableToastShown() has been called.
        return mShouldShowPreferredLanguageUnavailableToast.getValue()
                || !mHasShownPreferredLanguageUnavailableToast.getValue();
    }

    /**
     * @return Whether subtitles changes should be applied during playback.
     */
    public boolean canUpdateSubtitlesOnConfigChangeDuringPlayback() {
        return mUpdateSubtitlesOnConfigChangeDuringPlayback.getValue();
    }

    /**
     * Remove the listener from hearing about subtitle configuration changes.
     * @param listener the listener to remove.
     */
    public void deregisterOnConfigChangeListener(@Nullable final OnConfigChangeListener listener) {
        mDismissableDialogConfigChangeUpdater.deregisterOnConfigChangeListener(listener);
    }

    /**
     * @return the default preferred language to display if a user has not selected a subtitle language
     *         in the subtitle menu.
     */
    public Set<String> getDefaultLanguageCodes() {
        // The default "en-us,eng-us,en_us,eng_us" becomes a set of four codes. Duplicate entries
        // collapse. Entries are not trimmed, so a space after a comma stays part of the code.
        return Sets.newHashSet(mDefaultLanguageCodes.getValue().toLowerCase().split(","));
    }

    /**
     * The legacy name has no subtitle type or forced flag. Two languages with the same code and
     * URL type resolve to the same file.
     */
    public File getLegacySubtitleFile(@Nonnull final File subtitleDirectory,
                                      @Nonnull final SubtitleLanguage language,
                                      @Nonnull final Constants.URLType urlType) {
        Preconditions.checkNotNull(subtitleDirectory, "subtitleDirectory");
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(urlType, "urlType");
        // For example, language code en-US gives "caption_en-US_<urlType>.xml".
        return new File(subtitleDirectory, String.format("caption_%s_%s.xml", language.getLanguageCode(), urlType.name()));
    }

    /**
     * @return A path fragment specifying a location for subtitles to be stored.
     */
    @Deprecated
    public String getRelativePath() {
        return RELATIVE_PATH_ON_DISK;
    }

    public File getSubtitleFileForTitle(@Nonnull final File subtitleDirectory,
                                        @Nonnull final SubtitleLanguage language,
                                        @Nonnull final Constants.URLType urlType) {
        Preconditions.checkNotNull(subtitleDirectory, "subtitleDirectory");
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(urlType, "urlType");
        return new File(subtitleDirectory, getSubtitleFileName(language, urlType));
    }

    /**
     * Reading can also write. An out-of-range persisted text size is replaced by its rationalized
     * value before the preferences are returned.
     */
    @Nonnull
    public SubtitlePreferences getSubtitlePreferences() {
        final boolean areSubtitlesEnabled = mIsSubtitlesEnabledDuringPlayback.getValue();
        final String languageCode = mPreferredLanguageCode.getValue();
        final String subtitleType = mPreferredSubtitleType.getValue();
        final int presetNumber = mPreferredPresetNumber.getValue();
        final int textSize = mPreferredTextSize.getValue();
        final int validatedTextSize = mTextSizeRationalizer.rationalize(textSize);

        // If the validated value does not match the original value, only this new text size
        // value is updated so that the new value gets persisted.
        if (textSize != validatedTextSize) {
            mPreferredTextSize.updateValue(validatedTextSize);
        }

        final SubtitlePreferences subtitlePreferences = new SubtitlePreferences();
        subtitlePreferences.setSubtitlesEnabled(areSubtitlesEnabled);
        subtitlePreferences.setLanguageCode(languageCode);
        // The stored type must be a SubtitleType constant name, or valueOf throws.
        subtitlePreferences.setSubtitleType(SubtitleType.valueOf(subtitleType));
        subtitlePreferences.setFontScaleInPercent(validatedTextSize);
        subtitlePreferences.setPresetNumber(presetNumber);
        // These two are not persisted. They stay DEFAULT and true until setSubtitlePreferences()
        // is called on this instance.
        subtitlePreferences.setPresetSource(mPresetSource);
        subtitlePreferences.setSubtitlesSettingsEnabled(mSubtitleSettingsEnabled);

        return subtitlePreferences;
    }

    public long getSubtitleUpdatePollMillis() {
        return mSubtitleUpdatePollMillis.getValue();
    }

    /**
     * @return Whether dynamically positioning subtitles is enabled.
     */
    public boolean isDynamicPositioningEnabled() {
        return mIsDynamicPositioningEnabled.getValue();
    }

    /**
     * @return Whether narrative languages should be filtered by track group id.
     */
    public boolean isNarrativeLanguageFilteringEnabled() {
        return mIsNarrativeLanguageFilteringEnabled.getValue();
    }

    /**
     * @return True if downloading subtitles should be retried in the event of failure.
     */
    public boolean isRetriableSubtitleDownloadsEnabled() {
        return mEnableRetriableSubtitleDownloads.getValue();
    }

    /**
     * @return Whether subtitle languages should be filtered by track group id.
     */
    public boolean isSubtitleLanguageFilteringEnabled() {
        return mIsSubtitleLanguageFilteringEnabled.getValue();
    }

    /**
     * @return Should the player trim handling for overflowed newline.
     */
    public boolean mShouldTrimNewLineOverflow() {
        return mShouldTrimNewLineOverflow.getValue();
    }

    /**
     * Register the listener so it can hear about subtitle configuration changes.
     * @param listener to register
     */
    public void registerOnConfigChangeListener(@Nullable final OnConfigChangeListener listener) {
        mDismissableDialogConfigChangeUpdater.registerOnConfigChangeListener(listener);
    }

    /**
     * Marks the 'Preferred Language Unavailable' toast as shown. To determine whether it
     * should be shown again, use {@link #canShowPreferredLanguageUnavailableToast()}.
     */
    public void setPreferredLanguageUnavailableToastShown() {
        mHasShownPreferredLanguageUnavailableToast.updateValue(true);
    }

    /**
     * Every persisted value is written before listeners are notified, so a listener reading the
     * config sees the full new set.
     */
    public void setSubtitlePreferences(@Nonnull final SubtitlePreferences subtitlePreferences) {
        mIsSubtitlesEnabledDuringPlayback.updateValue(subtitlePreferences.areSubtitlesEnabled());
        mPreferredLanguageCode.updateValue(subtitlePreferences.getLanguageCode());
        final SubtitleType subtitleType = subtitlePreferences.getSubtitleType();
        mPreferredSubtitleType.updateValue(subtitleType == null ? null : subtitleType.name());
        // Text size is rationalized before it is stored, so the persisted size has always passed
        // through the rationalizer. The initial default of 100 is checked on read instead.
        final int validatedTextSize = mTextSizeRationalizer.rationalize(subtitlePreferences.getFontScaleInPercent());
        mPreferredTextSize.updateValue(validatedTextSize);
        mPreferredPresetNumber.updateValue(subtitlePreferences.getPresetNumber());

        // These are kept in memory only and feed the next getSubtitlePreferences() call.
        mPresetSource = subtitlePreferences.getPresetSource();
        mSubtitleSettingsEnabled = subtitlePreferences.areSubtitlesSettingsEnabled();

        // This must stay last. Notifying earlier would let listeners read a partly updated config.
        onConfigChanged();
    }

    /**
     * @return Whether region styles should be parsed.
     */
    public boolean shouldParseRegionStyle() {
        return mShouldParseRegionStyle.getValue();
    }

    /**
     * @return Whether the TTMLV2 parser should be used.
     */
    public boolean shouldUseTTMLV2Parser() {
        return mShouldUseTTMLV2Parser.getValue();
    }

    /**
     * @return True if the app is expected to support multiple subtitle and narrative languages
     * for content playback at the same time.
     */
    public boolean supportsMultipleLanguages() {
        return mSupportsMultipleLanguages.getValue();
    }

    /**
     * @return Whether TTMLV2 is fully supported.
     */
    public boolean isTTMLV2FullySupported() {
        return mIsTTMLV2FullySupported.getValue();
    }
}
