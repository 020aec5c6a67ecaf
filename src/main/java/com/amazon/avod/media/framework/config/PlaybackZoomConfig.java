package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.playback.PlaybackZoomLevel;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server side playback configurations for zoom modes.
 */
public class PlaybackZoomConfig extends ConfigBase {

    /**
     * Config to store the value of the default zoom level.
     */
    private final ConfigurationValue<String> mDefaultPlaybackZoomLevel =
            newStringConfigValue("playback_defaultZoomLevel", "NATIVE",
                    ConfigType.SERVER);

    // True if we should update and apply the zoom mode in between ASINs; false otherwise.
    private final ConfigurationValue<Boolean> mPersistentZoomEnabled =
                    newBooleanConfigValue("playback_persistentZoomEnabled", false, ConfigType.SERVER);

    // True if we want to enable zoom ; false otherwise.
    private final ConfigurationValue<Boolean> mEnableZoomFeature =
            newBooleanConfigValue("playback_enableZoomFeature", true, ConfigType.SERVER);

    // Stores the new zoom level updated from user input.
    private ConfigurationValue<String> mPersistentPlaybackZoomLevel =
            newStringConfigValue("playback_persistentZoomLevel", "", ConfigType.INTERNAL);

    /**
     * Package-private; other code uses getInstance. Because this extends ConfigBase, every value
     * names its ConfigType: the persistent level is INTERNAL while the rest are SERVER.
     */
    PlaybackZoomConfig() {
        super("com.amazon.avod.media.framework.config");
    }

    public static PlaybackZoomConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: created on the first getInstance call and only once, with thread safety
     * provided by class initialization.
     */
    private static final class SingletonHolder {
        private static final PlaybackZoomConfig INSTANCE = new PlaybackZoomConfig();
        private SingletonHolder() {}
    }

    /**
     * Returns the default zoom level to be used for playback.
     *
     * @return Default PlaybackZoomLevel.
     */
    @Nonnull
    public PlaybackZoomLevel getDefaultPlaybackZoomLevel() {
        // The stored name, "NATIVE" by default, is resolved through getZoomLevelFromName.
        return PlaybackZoomLevel.getZoomLevelFromName(mDefaultPlaybackZoomLevel.getValue());
    }

    /**
     * Returns the most recent, user-selected zoom used for playback.
     *
     * @return Most recent, user-selected zoom.
     */
    @Nonnull
    public PlaybackZoomLevel getPersistentPlaybackZoomLevel() {
        // Does not check for the empty default itself; getPlaybackZoomLevel guards that case
        // before calling here.
        return PlaybackZoomLevel.getZoomLevelFromName(mPersistentPlaybackZoomLevel.getValue());
    }

    /**
     * Returns the user-selected zoom to be used for playback if the zoom and persistent zoom features are
     * enabled & if it is not empty, otherwise it returns the default zoom.
     * @return PlaybackZoomLevel The user selected zoom level if it is not empty else the default zoom level is returned
     */
    @Nonnull
    public PlaybackZoomLevel getPlaybackZoomLevel() {
        // The user's level wins only when the zoom feature, persistence and a non-empty stored
        // name all hold. Turning off the zoom feature alone is enough to fall back to the default.
        // The stored value stays empty until setPersistentPlaybackZoomLevel writes one.
        if (isZoomFeatureEnabled() && isPersistentZoomEnabled() && !Strings.isNullOrEmpty(mPersistentPlaybackZoomLevel.getValue())) {
                        return getPersistentPlaybackZoomLevel();
                } else {
                        return getDefaultPlaybackZoomLevel();
                }
    }

    /**
     * Returns true if persistent zooming between ASINs is enabled, otherwise false.
     *
     * @return True if persistent zooming is enabled, otherwise false.
     */
    public boolean isPersistentZoomEnabled() {
        return mPersistentZoomEnabled.getValue();
    }

    /**
     * Returns true if zooming is enabled, otherwise false.
     *
     * @return True if zooming is enabled, otherwise false.
     */
    public boolean isZoomFeatureEnabled() {
        return mEnableZoomFeature.getValue();
    }


    /**
     * Sets the most recent, user-selected zoom for playback.
     *
     * @param zoomLevelName A String of the most recent, user-selected zoom.
     */
    public void setPersistentPlaybackZoomLevel(@Nullable final String zoomLevelName) {
        // Written to the INTERNAL value; it takes effect through getPlaybackZoomLevel only while
        // both flags are on.
        mPersistentPlaybackZoomLevel.updateValueString(zoomLevelName);
    }
}
