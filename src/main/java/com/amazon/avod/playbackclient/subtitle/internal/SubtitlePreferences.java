package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class holds the user preferences for how to display subtitles.
 * This class is not thread safe, and it is the responsibility of the developer using it to synchronize around it when needed.
 */
public class SubtitlePreferences {

    private boolean mEnabled;
    /**
     * Subtitles start disabled, while settings start enabled. A fresh instance therefore reports
     * no display overrides until subtitles are switched on.
     */
    private boolean mSettingsEnabled = true;
    private String mLanguageCode = null;
    private SubtitleType mType = null;
    private int mFontScaleInPercent = 100;
    private SubtitlePresetSource mPresetSource = SubtitlePresetSource.DEFAULT;
    private int mPresetNumber = 0;
    /**
     * Final and non-null, as checked in the constructor, so every call to setFontScaleInPercent
     * can rely on it.
     */
    private final SubtitleTextSizeRationalizer mTextSizeRationalizer;

    /**
     * Creates a new SubtitlePreferences, with default values.
     */
    public SubtitlePreferences() {
        this(new SubtitleTextSizeRationalizer());
    }

    /**
     * Creates a new SubtitlePreferences, with default values.
     * @param textSizeRationalizer the rounding logic for the text size (must not be null)
     */
    @VisibleForTesting
    SubtitlePreferences(@Nonnull final SubtitleTextSizeRationalizer textSizeRationalizer) {
        mTextSizeRationalizer = Preconditions.checkNotNull(textSizeRationalizer, "textSizeRationalizer");
    }

    /**
     * Returns true if the user preferences for subtitle display customization are both from the service and enabled.
     *
     * @return true if the user preferences for subtitle display customization are enabled
     */
    public boolean areDisplaySettingOverridesEnabled() {
        // Overrides apply only when all three hold: the preset source is AIV_SERVICE, settings are
        // enabled, and subtitles are enabled. Turning subtitles off therefore also turns the
        // overrides off, whatever the preset source is.
        return (mPresetSource == SubtitlePresetSource.AIV_SERVICE && mSettingsEnabled && mEnabled);
    }

    /**
     * Returns true if subtitles are enabled.
     * @return true if subtitles are enabled
     */
    public boolean areSubtitlesEnabled() {
        return mEnabled;
    }

    /**
     * Returns true if subtitles settings are enabled.
     * @return true if subtitles settings is enabled
     */
    public boolean areSubtitlesSettingsEnabled() {
        return mSettingsEnabled;
    }

    @Override
    public boolean equals(final Object rhs) {
        if (rhs == this) {
            return true;
        }

        if (!(rhs instanceof SubtitlePreferences)) {
            return false;
        }

        final SubtitlePreferences other = (SubtitlePreferences) rhs;

        // mSettingsEnabled is not compared, so two instances that differ only in that flag are
        // equal. The language code is compared as stored, so "EN" and "en" are unequal even though
        // getLanguageCode returns "en" for both. Keep this field list in step with hashCode.
        return Objects.equal(mEnabled, other.mEnabled)
                && Objects.equal(mLanguageCode, other.mLanguageCode)
                && Objects.equal(mPresetSource, other.mPresetSource)
                && Objects.equal(mPresetNumber, other.mPresetNumber)
                && Objects.equal(mFontScaleInPercent, other.mFontScaleInPercent)
                && Objects.equal(mType, other.mType);
    }

    /**
     * Returns the percent of the default text size that should be used.
     *
     * @return the font scale factor
     */
    public int getFontScaleInPercent() {
        return mFontScaleInPercent;
    }

    /**
     * Returns the current {@link SubtitleLanguagePreference} value.
     *
     * @return the current {@link SubtitleLanguagePreference} value
     */
    @Nonnull
    public SubtitleLanguagePreference getLanguage() {
        // Built from the stored code without lowercasing. Either argument may be null until the
        // matching setter has run.
        return new SubtitleLanguagePreference(mLanguageCode, mType);
    }

    /**
     * Gets the language code, if set.
     * @return the language code parameter, or null if it was not set
     */
    @Nullable
    public String getLanguageCode() {
        // The code is lowercased on read and stored as given, so "EN-US" is returned as "en-us".
        // getLanguage, equals and toString still use the stored form.
        return mLanguageCode != null ? mLanguageCode.toLowerCase() : null;
    }

    /**
     * Returns the preset number.
     * @return the preset number for the subtitle presentation settings
     */
    public int getPresetNumber() {
        return mPresetNumber;
    }

    /**
     * Returns the preset source.
     * @return the preset source for the subtitle presentation settings
     */
    @Nonnull
    public SubtitlePresetSource getPresetSource() {
        return mPresetSource;
    }

    /**
     * Returns the subtitle type if set.
     * @return the subtitle type if set, or null if it was not set
     */
    @Nullable
    public SubtitleType getSubtitleType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares.
        return Objects.hashCode(mEnabled, mLanguageCode, mPresetSource, mPresetNumber, mFontScaleInPercent, mType);
    }

    /**
     * Sets the font scale factor in percent (100 means 100%), rationalized by the text size rationalizer.
     *
     * @param fontScaleInPercent the scale factor to use for the font size
     */
    public void setFontScaleInPercent(final int fontScaleInPercent) {
        // Stores the rationalizer's output, so getFontScaleInPercent may not return the value
        // passed here. The default of 100 never goes through the rationalizer.
        mFontScaleInPercent =
                mTextSizeRationalizer.rationalize(fontScaleInPercent);
    }

    /**
     * Set the language code for the preferences.
     * @param languageCode - language code, must be non-null
     */
    public void setLanguageCode(@Nonnull final String languageCode) {
        // A null code throws NullPointerException and leaves the old value in place. Once set, the
        // code can never return to null.
        mLanguageCode = Preconditions.checkNotNull(languageCode);
    }

    /**
     * Set the preset number for the subtitle presentation settings.
     * @param presetNumber the preset number to use for subtitle presentation settings
     */
    public void setPresetNumber(final int presetNumber) {
        mPresetNumber = presetNumber;
    }

    /**
     * Set the preset source for the subtitle presentation settings.
     * @param presetSource the preset source to use for subtitle presentation settings
     */
    public void setPresetSource(@Nonnull final SubtitlePresetSource presetSource) {
        mPresetSource = Preconditions.checkNotNull(presetSource);
    }

    /*
     * Set the subtitle type.
     */
    public void setSubtitleType(@Nonnull final SubtitleType type) {
        // As with the language code, null is rejected, so the type cannot be cleared once set.
        mType = Preconditions.checkNotNull(type);
    }

    /**
     * Set the subtitles enabled or disabled.
     * @param isEnabled true if subtitles are enabled, and false if subtitles are disabled
     */
    public void setSubtitlesEnabled(final boolean isEnabled) {
        mEnabled = isEnabled;
    }

    /**
     * Set the subtitle settings enabled or disabled.
     * @param settingsEnabled true if subtitle settings are enabled, and false if the subtitle settings is disabled
     */
    public void setSubtitlesSettingsEnabled(final boolean settingsEnabled) {
        mSettingsEnabled = settingsEnabled;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("enabled", mEnabled)
                .add("languageCode", mLanguageCode)
                .add("presetSource", mPresetSource)
                .add("presetNumber", mPresetNumber)
                .add("fontScaleInPercent", mFontScaleInPercent)
                .add("type", mType).toString();
    }
}
