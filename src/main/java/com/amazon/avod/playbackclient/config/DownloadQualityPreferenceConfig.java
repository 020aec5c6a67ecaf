package com.amazon.avod.playbackclient.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.settings.DownloadQuality;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Config class to house the user's preferred download quality setting.
 */
public class DownloadQualityPreferenceConfig extends ConfigBase {

    /**
     * Used as the default for all three stored values. Also the fallback for ints that match no
     * DownloadQuality.
     */
    public static final DownloadQuality DOWNLOAD_QUALITY_DEFAULT = DownloadQuality.ALWAYS_ASK;

    private final ConfigurationValue<Integer> mDownloadQualityUserPreference;
    private final ConfigurationValue<Integer> mDownloadQualityUserPreferenceDefaultValue;
    private final ConfigurationValue<Integer> mDownloadQualityLastUsedValue;

    @VisibleForTesting
    DownloadQualityPreferenceConfig() {
        super("aiv.DownloadQualityPreferenceConfig");

        mDownloadQualityUserPreference = newIntConfigValue("download_quality",
                                                           DOWNLOAD_QUALITY_DEFAULT.getValue(),
                                                           ConfigType.ACCOUNT);

        // The key is "download_quality_default_value". This server-side value is passed in
        // whenever the account-level values are read.
        mDownloadQualityUserPreferenceDefaultValue = newIntConfigValue("download_quality_default_"
                        + "value",
                DOWNLOAD_QUALITY_DEFAULT.getValue(),
                ConfigType.SERVER);

        mDownloadQualityLastUsedValue = newIntConfigValue("download_quality_last_used",
                DOWNLOAD_QUALITY_DEFAULT.getValue(),
                ConfigType.ACCOUNT);
    }

    /**
     * @return The static instance of this class.
     */
    @Nonnull
    public static final DownloadQualityPreferenceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nonnull
    private DownloadQuality getLastUsedDownloadQualityWithFallback(@Nonnull final DownloadQuality
                                                                        fallback) {
        Preconditions.checkNotNull(fallback, "fallback");

        // The server default is passed in, not DOWNLOAD_QUALITY_DEFAULT.
        final int lastQualityPreferredIntValue =
                mDownloadQualityLastUsedValue.getValue(mDownloadQualityUserPreferenceDefaultValue.getValue());

        return lookupDownloadQuality(lastQualityPreferredIntValue, fallback);
    }

    @Nonnull
    private DownloadQuality lookupDownloadQuality(final int value, @Nonnull final
                                   DownloadQuality fallback) {

        DownloadQuality retval = fallback;
        // Linear scan over the enum. A stored int that matches no getValue() returns the fallback
        // rather than failing.
        for (final DownloadQuality dlQuality : DownloadQuality.values()) {
            if (dlQuality.getValue() == value) {
                retval = dlQuality;
                break;
            }
        }
        return retval;
    }

    /**
     * @return The currently chosen download quality or the default if there no preference chosen.
     */
    @Nonnull
    public DownloadQuality getDownloadQuality() {
        return getDownloadQualityWithFallback(DOWNLOAD_QUALITY_DEFAULT);
    }

    /**
     * @return The currently chosen download quality or the last used if there no preference chosen or it is Always Ask,
     *
     * this method is used for UI purpose only
     */
    @Nonnull
    public DownloadQuality getDownloadQualityToDisplay() {
        DownloadQuality qualityPreference = getDownloadQualityWithFallback(DOWNLOAD_QUALITY_DEFAULT);
        // ALWAYS_ASK is not a displayable quality, so the last used one is shown instead. It can
        // still be ALWAYS_ASK when that is the server default and nothing was ever recorded.
        if (qualityPreference == DownloadQuality.ALWAYS_ASK) {
            qualityPreference = getLastUsedDownloadQualityWithFallback(DOWNLOAD_QUALITY_DEFAULT);
        }
        return qualityPreference;
    }

    /**
     * @param fallback The value to fallback to if no preference is currently set.
     * @return The currently chosen download quality or the provided fallback if there no
     * preference chosen.
     */
    @Nonnull
    public DownloadQuality getDownloadQualityWithFallback(@Nonnull final DownloadQuality fallback) {
        Preconditions.checkNotNull(fallback, "fallback");

        final int qualityPreferredIntValue = mDownloadQualityUserPreference.getValue(mDownloadQualityUserPreferenceDefaultValue.getValue());

        return lookupDownloadQuality(qualityPreferredIntValue, fallback);
    }

    /**
     * Set the download quality preference for downloading future videos.
     * @param quality The download quality preference to set.
     */
    public void setDownloadQuality(@Nonnull final DownloadQuality quality) {
        Preconditions.checkNotNull(quality, "quality");
        mDownloadQualityUserPreference.updateValue(quality.getValue());
    }

    /**
     * Stores the last used download quality. Does nothing if
     * it is {@link DownloadQuality#ALWAYS_ASK}
     */
    public void setLastUsedDownloadQuality(@Nonnull final DownloadQuality quality) {
        Preconditions.checkNotNull(quality, "quality");
        // Whatever the check does, the branch below makes sure ALWAYS_ASK is never stored as the
        // last used quality.
        Preconditions2.checkStateWeakly(quality != DownloadQuality.ALWAYS_ASK, "Always ask is not a quality");
        if (quality != DownloadQuality.ALWAYS_ASK) {
            mDownloadQualityLastUsedValue.updateValue(quality.getValue());
        }
    }

    /**
     * Tiny helper class for loading the singleton instance of this class lazily.
     */
    private static class SingletonHolder {
        /**
         * Created lazily on the first getInstance() call. Class initialization makes that happen
         * once.
         */
        private static final DownloadQualityPreferenceConfig INSTANCE =
                                                    new DownloadQualityPreferenceConfig();
    }
}
