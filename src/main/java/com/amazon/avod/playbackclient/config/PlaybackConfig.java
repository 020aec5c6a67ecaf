package com.amazon.avod.playbackclient.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configurations related to playback.
 */
public class PlaybackConfig extends ConfigBase {
//  Legacy values to convert.  Never use these values directly, they are only to be used to translate to {@link StreamingConnectionSetting}
//  enum values.  This offers a mapping from old quality levels to the new quality level enums as well as a default
//  for first time users
    private static final int LEGACY_QUALITY_BEST = 0;
    private static final int LEGACY_QUALITY_BETTER = 1;
    private static final int LEGACY_QUALITY_GOOD = 2;
    private static final int LEGACY_QUALITY_WIFI_ONLY = 3;
    /**
     * Integer.MIN_VALUE marks that no legacy value is stored. It is the default of
     * mobile_streaming_quality and lies outside 0..3, so it cannot collide with a real legacy
     * setting.
     */
    private static final int LEGACY_QUALITY_UNSET = Integer.MIN_VALUE;
    /**
     * Serves three roles: default for the account quality, default for the server override, and
     * the result when a stored int matches no enum value.
     */
    private static final StreamingConnectionSetting STREAMING_CONNECTION_SETTING_FALLBACK = StreamingConnectionSetting.BEST;
    //* time unit: hours **
    private static final long DEFAULT_OFFLINE_LICENSE_WARNING_HOURS = TimeUnit.DAYS.toHours(7);

    private final NetworkConnectionManager mNetworkConnectionManager;

    private final PreferenceChangeListenerProxy mPreferenceChangeListenerProxy;

    private final ConfigurationValue<Integer> mMinimumReadyToWatchForScreenSwitchSeconds;
    private final ConfigurationValue<Integer> mStreamSwitchCalculationTime;
    private final ConfigurationValue<Integer> mUpdateStreamPeriod;
    private final ConfigurationValue<Integer> mPlaybackMonitorDefaultDelay;
    private final ConfigurationValue<Long> mPlaybackPersistenceUpdateIntervalMillis;
    private final ConfigurationValue<Long> mWanPlaybackMaxBufferAheadTimeAllowedMillis;
    private final ConfigurationValue<Long> mWanPlaybackMinBufferAheadTimeAllowedMillis;
    private final ConfigurationValue<Long> mWanPlaybackDelayBetweenBufferAheadThresholdCheckMillis;
    private final ConfigurationValue<Long> mLiveAutoSeekUnavailableMillis;
    private final ConfigurationValue<Long> mTimeDataPollMillis;
    private final ConfigurationValue<Long> mVolumeSliderVisibleDuration;
    private final ConfigurationValue<Long> mSubtitleVisibleDuration;
    private final ConfigurationValue<Long> mPrimeUpsellDisplayTimeFromEndMovieMillis;
    private final ConfigurationValue<Long> mPrimeUpsellDisplayTimeFromEndTvMillis;
    private final ConfigurationValue<Integer> mMaxNumberOfUnexpectedBufferingAllowed;
    private final ConfigurationValue<Long> mMinRequiredTimeWithoutBufferingMillis;
    private final ConfigurationValue<Long> mBufferingThresholdMillis;
    private final ConfigurationValue<Long> mPlaybackDelayedThresholdMillis;
    private final ConfigurationValue<Long> mSpinnerDelayMillis;
    private final ConfigurationValue<Long> mSkipBackDistanceMillis;
    private final ConfigurationValue<Long> mSkipForwardDistanceMillis;
    private final ConfigurationValue<Boolean> mShouldTeardownPlaybackOnSleep;
    private final ConfigurationValue<Boolean> mShouldDisplaySeasonOffers;
    private final ConfigurationValue<Boolean> mShouldEnforceSystemKeyEvents;
    private final ConfigurationValue<Boolean> mLiveStreamSupported;
    private final ConfigurationValue<Long> mPlaybackControlsFadeTimeoutMillis;
    private final ConfigurationValue<Long> mExitPlaybackAfterPauseMillis;
    private final ConfigurationValue<Boolean> mHasSeenFirstTimeStreamingNotification;
    private final ConfigurationValue<Boolean> mShouldHoldWakeLockDuringInitializationSpinner;

    /**
     * The default streaming quality for devices that can stream over WAN
     */
    private final ConfigurationValue<Integer> mStreamingQualityDefaultForWanDevice;

    /**
     * The default streaming quality for devices that can't stream over WAN
     */
    private final ConfigurationValue<Integer> mStreamingQualityDefaultForNonWanDevice;

    /**
     * streaming quality on mobile network
     */
    private final ConfigurationValue<Integer> mStreamingQuality;

    /**
     * The overridable default value for streaming quality.
     */
    private final ConfigurationValue<Integer> mStreamingQualityDefaultValue;

    /**
     * legacy value for streaming quality
     */
    private final ConfigurationValue<Integer> mLegacyStreamingQuality;
	
	/**
     * Whether the highest quality is used on a wifi connection.
     */
    private final ConfigurationValue<Boolean> mUseHighestQualityWhenOnWifi;

    /**
     * The overridable default value for whether to always use the highest quality on wifi.
     */
    private final ConfigurationValue<Boolean> mUseHighestQualityWhenOnWifiDefaultValue;

    /**
     * {@code True} if WAN streaming is disabled by user;
     * {@code False} otherwise.
     */
    private final ConfigurationValue<Boolean> mIsWANStreamingDisabledByUser;

    /**
     * The overridable default value for whether WAN streaming is disabled by user.
     */
    private final ConfigurationValue<Boolean> mIsWANStreamingDisabledByUserDefaultValue;

    /**
     * {@code True} if user needs to be notified about WAN streaming;
     * {@code False} otherwise.
     */
    private final ConfigurationValue<Boolean> mNotifyAboutWANStreaming;
    private final ConfigurationValue<Boolean> mShouldCheckPhoneStatusOnPlayback;
    private final ConfigurationValue<Integer> mPlaybackVideoQualityAggregatorShiftsToReport;
    private final ConfigurationValue<Boolean> playback_reactiveCacheTornDownTitle;
    private final ConfigurationValue<Boolean> playback_reactiveCacheTornDownTitleKFT;

    @Deprecated
    private final ConfigurationValue<Boolean> mShouldSkipHdcpChecking;
    @Deprecated
    private final ConfigurationValue<Boolean> mIsMismatchedUhdFrameRateSupported;
    private final ConfigurationValue<Boolean> mShouldShowStreamingNotification;
    private final ConfigurationValue<Boolean> mShouldShowAudioFormatChangeDialog;
    private final ConfigurationValue<Boolean> mShouldShowOfflineDelayedStartDialog;
    @Deprecated
    private final ConfigurationValue<Boolean> mSupportDefaultUhdDisplayMode;
    private final ConfigurationValue<Long> mOfflineLicenseWarningHours;
    private final ConfigurationValue<Boolean> mDelayPreparingPlaybackFeaturesUntilOnStarted;
    private final ConfigurationValue<Boolean> mIsPIPEnabled;
    private final ConfigurationValue<Boolean> mIsMultiWindowSupported;
    private final ConfigurationValue<Boolean> mTriggerPIPOnMultiasking;
    private final ConfigurationValue<Boolean> mIsPlaybackBackgroundBlack;
    private final ConfigurationValue<DeviceFamily> mDeviceFamily;
    private final ConfigurationValue<Boolean> mIsThirdPartyClientMediaCommandFeatureEnabled;
    private final ConfigurationValue<Boolean> mShouldUseFeatureAsFallbackVMT;
    private final ConfigurationValue<Set<String>> mValidLcidPrefixList;
    private final ConfigurationValue<Boolean> mIsPlayingTrueDuringLoad;
    private final ConfigurationValue<Boolean> mIsEmbeddedPlaybackEnabled;
    private final ConfigurationValue<Set<String>> mUpdateStreamUrlTypeSupportSet;
    private final ConfigurationValue<Boolean> mIsLiveCacheEnabled;
    private final ConfigurationValue<Boolean> mIsLiveCacheWeblabEnabled;
    private final ConfigurationValue<Boolean> mIsImmersiveModeEnabled;

    /**
     * Defines types of Android devices we play on
     */
    private enum DeviceFamily {
        FIRE_TV,
        FIRE_TABLET,
        ECHO,
        THIRD_PARTY,
    }

    /**
     * Holder idiom: class initialization creates INSTANCE once, on the first getInstance() call,
     * and the JVM makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final PlaybackConfig INSTANCE = new PlaybackConfig();
    }

    /**
     * Safe Singleton pattern for {@code PlaybackConfig}
     * @return {@code PlaybackConfig} singleton instance
     */
    public static final PlaybackConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private for tests. Each call builds a fresh instance with its own listener proxy,
     * separate from the singleton.
     */
    @VisibleForTesting
    PlaybackConfig() {
        super("aiv.PlaybackConfig");

        // The network manager is captured once, at construction.
        mNetworkConnectionManager = NetworkConnectionManager.getInstance();
        mPreferenceChangeListenerProxy = new PreferenceChangeListenerProxy();

        mMinimumReadyToWatchForScreenSwitchSeconds = newIntConfigValue(
                "StreamSwitchRTWTime", 60, ConfigType.SERVER);

        mStreamSwitchCalculationTime = newIntConfigValue(
                "StreamSwitchCalculationTime",  5, ConfigType.SERVER);

        mUpdateStreamPeriod = newIntConfigValue(
                "updateStreamPeriod", 6, ConfigType.SERVER);
        mPlaybackMonitorDefaultDelay = newIntConfigValue(
                "PLAYBACK_MONITOR_DEFAULT_DELAY", 1_000, ConfigType.SERVER);
        mPlaybackPersistenceUpdateIntervalMillis = newLongConfigValue(
                "playbackPersistenceUpdateInterval", 15_000, ConfigType.SERVER);

        // When there is on-going downloads, impose a max limit on the amount of content that we can buffer ahead or
        // it might hurt the user's experience if the last downloaded chunk is too far into the future. When
        // we are getting close to the maximum buffer ahead time, we stop playback to allow the download queue to catch up.
        // However, once the media player starts to buffer, only a minimum buffer threshold is needed to resume playback.
        mWanPlaybackMaxBufferAheadTimeAllowedMillis = newLongConfigValue(
                "wanPlaybackMaxBufferAheadTimeAllowedMillis", TimeUnit.MINUTES.toMillis(5), ConfigType.SERVER);
        // Defaults: playback stops near 5 minutes of buffer ahead and resumes once 2 minutes are
        // buffered, checked every 3 s.
        mWanPlaybackMinBufferAheadTimeAllowedMillis = newLongConfigValue(
                "wanPlaybackMinBufferAheadTimeAllowedMillis", TimeUnit.MINUTES.toMillis(2), ConfigType.SERVER);
        mWanPlaybackDelayBetweenBufferAheadThresholdCheckMillis = newLongConfigValue(
                "wanPlaybackDelayBetweenBufferAheadThresholdCheckMillis", TimeUnit.SECONDS.toMillis(3), ConfigType.SERVER);
        mLiveAutoSeekUnavailableMillis = newLongConfigValue(
                "Live_AutoSeekMillis", TimeUnit.SECONDS.toMillis(15), ConfigType.SERVER);

        mTimeDataPollMillis = newLongConfigValue(
                "PlaybackTimeDataPollMillis", 1_000, ConfigType.SERVER);

        // The key string is what gets looked up, so it must stay spelled exactly as it is or
        // existing values stop being read. The same holds for every key in this constructor.
        mVolumeSliderVisibleDuration = newLongConfigValue(
                "VolumeSliderVisibileDuration", 5_000, ConfigType.SERVER);

        mSubtitleVisibleDuration = newLongConfigValue(
                "ClosedCaptionsVisibileDuration", 5_000, ConfigType.SERVER);

        mPrimeUpsellDisplayTimeFromEndMovieMillis = newLongConfigValue(
                "PrimeUpsellDisplayTimeFromEndMovieMillis", TimeUnit.MINUTES.toMillis(4), ConfigType.SERVER);

        mPrimeUpsellDisplayTimeFromEndTvMillis = newLongConfigValue(
                "PrimeUpsellDisplayTimeFromEndTvMillis", TimeUnit.SECONDS.toMillis(29), ConfigType.SERVER);

        mMaxNumberOfUnexpectedBufferingAllowed = newIntConfigValue(
                "MaxNumberOfUnexpectedBufferingAllowed", 4, ConfigType.SERVER);

        mMinRequiredTimeWithoutBufferingMillis = newLongConfigValue(
                "MinRequiredTimeWithoutBufferingMillis", TimeUnit.MINUTES.toMillis(5), ConfigType.SERVER);

        mBufferingThresholdMillis = newLongConfigValue(
                "BufferingThresholdMillis", TimeUnit.SECONDS.toMillis(30), ConfigType.SERVER);

        mPlaybackDelayedThresholdMillis = newLongConfigValue(
                "PlaybackDelayedThresholdMillis", TimeUnit.SECONDS.toMillis(45), ConfigType.SERVER);

        mSpinnerDelayMillis = newLongConfigValue(
                "PlaybackSpinnerDelayMillis", 1_200, ConfigType.SERVER);

        mSkipBackDistanceMillis = newLongConfigValue(
                "PlaybackSkipBackDistanceMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);

        mSkipForwardDistanceMillis = newLongConfigValue(
                "PlaybackSkipForwardDistanceMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);

        mShouldTeardownPlaybackOnSleep = newBooleanConfigValue(
                "ShouldTeardownPlaybackOnSleep", true, ConfigType.SERVER);

        mShouldDisplaySeasonOffers = newBooleanConfigValue(
                "ShouldDisplaySeasonOffers", false, ConfigType.SERVER);

        mShouldEnforceSystemKeyEvents = newBooleanConfigValue(
                "keyevents_shouldEnforceSystemKeyEvents", false, ConfigType.SERVER);

        mLiveStreamSupported = newBooleanConfigValue(
                "PlaybackLiveStreamSupported", true, ConfigType.SERVER);

        mPlaybackControlsFadeTimeoutMillis = newLongConfigValue(
                "PlaybackControlsFadeTimeout", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

        mExitPlaybackAfterPauseMillis = newLongConfigValue(
                "exitPlaybackAfterPauseMillis",  TimeUnit.HOURS.toMillis(36), ConfigType.SERVER);

        mHasSeenFirstTimeStreamingNotification = newBooleanConfigValue(
                "hasSeenFirstTimeStreamingNotification", false, ConfigType.INTERNAL);

        mShouldHoldWakeLockDuringInitializationSpinner = newBooleanConfigValue(
                "playback_ShouldHoldWakeLockDuringInitializationSpinner", false, ConfigType.SERVER);

        mStreamingQualityDefaultForWanDevice = newIntConfigValue(
                "StreamingQualityWanDeviceDefault", StreamingConnectionSetting.GOOD.getValue(), ConfigType.SERVER);

        mStreamingQualityDefaultForNonWanDevice = newIntConfigValue(
                "StreamingQualityNonWanDeviceDefault", StreamingConnectionSetting.BEST.getValue(), ConfigType.SERVER);

        // User preferences are ACCOUNT values. Most have a SERVER "_default_value" key that is
        // passed as their fallback when read.
        mStreamingQuality = newIntConfigValue(
                "streaming_quality", STREAMING_CONNECTION_SETTING_FALLBACK.getValue(), ConfigType.ACCOUNT);

        mStreamingQualityDefaultValue = newIntConfigValue(
                "streaming_quality_default_value", STREAMING_CONNECTION_SETTING_FALLBACK.getValue(), ConfigType.SERVER);

        // Defaults to UNSET. Only a stored legacy number changes the paths taken in
        // getStreamingQuality and isWANMobileVideoEnabled.
        mLegacyStreamingQuality = newIntConfigValue(
                "mobile_streaming_quality", LEGACY_QUALITY_UNSET, ConfigType.ACCOUNT);

        mUseHighestQualityWhenOnWifi = newBooleanConfigValue(
                "use_highest_quality_on_wifi", true, ConfigType.ACCOUNT);

        mUseHighestQualityWhenOnWifiDefaultValue = newBooleanConfigValue(
                "use_highest_quality_on_wifi_default_value", true, ConfigType.SERVER);

        mIsWANStreamingDisabledByUser = newBooleanConfigValue(
                "only_stream_on_wifi", false, ConfigType.ACCOUNT);

        mIsWANStreamingDisabledByUserDefaultValue = newBooleanConfigValue(
                "only_stream_on_wifi_default_value", false, ConfigType.SERVER);

        mNotifyAboutWANStreaming = newBooleanConfigValue(
                "notify_wan_streaming", true, ConfigType.ACCOUNT);

        mShouldCheckPhoneStatusOnPlayback = newBooleanConfigValue(
                "playback_shouldCheckPhoneStatusOnPlayback", true, ConfigType.SERVER);

        mPlaybackVideoQualityAggregatorShiftsToReport = newIntConfigValue(
                "playback_playbackVideoQualityAggregatorShiftsToReport", 20, ConfigType.SERVER);

        playback_reactiveCacheTornDownTitle = newBooleanConfigValue(
                "playback_reactiveCacheTornDownTitle", false, ConfigType.SERVER);

        playback_reactiveCacheTornDownTitleKFT = newBooleanConfigValue(
                "playback_reactiveCacheTornDownTitleKFT", true, ConfigType.SERVER);

        mShouldSkipHdcpChecking = newBooleanConfigValue(
                "shouldSkipHdcpChecking", false, ConfigType.SERVER);

        mIsMismatchedUhdFrameRateSupported = newBooleanConfigValue(
                "isMismatchedUhdFrameRateSupported", false, ConfigType.SERVER);

        mShouldShowStreamingNotification = newBooleanConfigValue(
                "shouldShowStreamingNotification", true, ConfigType.SERVER);

        mShouldShowAudioFormatChangeDialog = newBooleanConfigValue(
                "shouldShowAudioFormatChangeDialog", false, ConfigType.SERVER);

        mShouldShowOfflineDelayedStartDialog = newBooleanConfigValue(
                "shouldShowOfflineDelayedStartDialog", false, ConfigType.SERVER);

        mSupportDefaultUhdDisplayMode = newBooleanConfigValue(
                "supportDefaultUhdDisplayMode", false, ConfigType.SERVER);

        mOfflineLicenseWarningHours = newLongConfigValue(
                "offlineLicenseWarningHours", DEFAULT_OFFLINE_LICENSE_WARNING_HOURS, ConfigType.SERVER);

        mDelayPreparingPlaybackFeaturesUntilOnStarted = newBooleanConfigValue(
                "playback_delayPreparingPlaybackFeaturesUntilOnStarted_2", true, ConfigType.SERVER);

        mIsPIPEnabled = newBooleanConfigValue(
                "playback_isPIPEnabled", true, ConfigType.SERVER);

        mIsMultiWindowSupported = newBooleanConfigValue(
                "playback_isMultiWindowSupported", true, ConfigType.SERVER);

        mTriggerPIPOnMultiasking = newBooleanConfigValue(
                "playback_triggerPIPOnMultitasking", true, ConfigType.SERVER);

        mIsPlaybackBackgroundBlack = newBooleanConfigValue(
                "playback_isBackgroundBlack", false, ConfigType.SERVER);

        // Without a server value the family is THIRD_PARTY, so isAmazonDevice is false by default.
        mDeviceFamily = newEnumConfigValue(
                "playback_deviceFamily", DeviceFamily.THIRD_PARTY, DeviceFamily.class, ConfigType.SERVER);

        mIsThirdPartyClientMediaCommandFeatureEnabled = newBooleanConfigValue(
                "playback_isThirdPartyClientMediaCommandFeatureEnabled", true, ConfigType.SERVER);

        mShouldUseFeatureAsFallbackVMT = newBooleanConfigValue(
                "shouldUseFeatureAsFallbackVMT", false, ConfigType.SERVER);

        // Comma-separated list of accepted prefixes; the default holds a single prefix.
        mValidLcidPrefixList = newStringSetConfigValue(
                "validLcidPrefixList", "amzn1.dv.lcid", ",", ConfigType.SERVER);

        mIsPlayingTrueDuringLoad = newBooleanConfigValue(
                "playback_isPlayingTrueDuringLoad", true, ConfigType.SERVER);

        mIsEmbeddedPlaybackEnabled = newBooleanConfigValue(
                "playback_isEmbeddedPlaybackEnabled", false, ConfigType.SERVER);

        // The default names CONTENT and LIVE through their toString(), split on ';' rather than
        // the comma used above. shouldSupportUpdateStream compares against toString() as well, so
        // the default entries match.
        mUpdateStreamUrlTypeSupportSet = newStringSetConfigValue(
                "playback_upddateStreamUrlTypeSupportSet",
                String.format("%s;%s", UrlType.CONTENT, UrlType.LIVE),
                ";",
                ConfigType.SERVER);

        mIsLiveCacheEnabled = newBooleanConfigValue(
                "playback_isLiveCacheEnabled_2",  false, ConfigType.SERVER);

        mIsLiveCacheWeblabEnabled = newBooleanConfigValue(
                "playback_isLiveCacheWeblabEnabled_2", false, ConfigType.SERVER);

        mIsImmersiveModeEnabled = newBooleanConfigValue(
                "playback_isImmersiveModeEnabled", false, ConfigType.SERVER);
    }

    /**
     * Maps an int code to its enum entry; an unmatched code gives defaultQuality.
     */
    private StreamingConnectionSetting getDefaultMobileStreamingQuality(
            final int quality, @Nonnull final StreamingConnectionSetting defaultQuality) {
        StreamingConnectionSetting mobileQuality = defaultQuality;
        for (final StreamingConnectionSetting entry : StreamingConnectionSetting.values()) {
            if (entry.getValue() == quality) {
                mobileQuality = entry;
                break;
            }
        }

        return mobileQuality;
    }

    public void addPreferenceChangeListener(@Nonnull final StreamingPreferenceChangeListener listener) {

        Preconditions.checkNotNull(listener, "listener");
        // A null listener makes Guava throw NullPointerException before the proxy is touched.
        mPreferenceChangeListenerProxy.addListener(listener);
    }

    /**
     * In millisecond the allowed maximum time player should take to transition from "PLAYING" to "BUFFERING" state
     * without triggering similar Event during next {@code getMinRequiredTimeWithoutBufferingMillis()}
     */
    public long getBufferingThresholdMillis() {
        return mBufferingThresholdMillis.getValue();
    }

    /**
     * Threshold for auto exiting playback the second the user returns to it
     * @return the threshold
     */
    public long getExitPlaybackAfterPauseMillis() {
        return mExitPlaybackAfterPauseMillis.getValue();
    }

    /**
     * Duration within which the user can re-commence live playback within the past at which point the autoSeekTo live will be triggered
     * @return the supported missed live playback time window
     */
    public long getLiveUnavailableTimeWindowMillis() {
        return mLiveAutoSeekUnavailableMillis.getValue();
    }

    public int getMaxNumberOfUnexpectedBufferingAllowed() {
        return mMaxNumberOfUnexpectedBufferingAllowed.getValue();
    }

    /**
     * In millisecond the maximum time player should take to transition from "PLAYING" to "BUFFERING" state at least
     * {@code getMaxNumberOfUnexpectedBufferingAllowed()} times
     */
    public long getMinRequiredTimeWithoutBufferingMillis() {
        return mMinRequiredTimeWithoutBufferingMillis.getValue();
    }

    public int getMinimumReadyToWatchForScreenSwitchSeconds() {
        return mMinimumReadyToWatchForScreenSwitchSeconds.getValue();
    }

    /**
     * Gets the number of hours before warning the user the current offline license will soon expire
     * This defaults to 7 days (168 hours).
     *
     * @return the number of hours before warning the user the current offline license will soon
     * expire
     */
    public long getOfflineLicenseWarningHours() {
        return mOfflineLicenseWarningHours.getValue();
    }

    /**
     * Gets the duration of time, in milliseconds, to hide the playback controls from the screen after the
     * user stops interacting with the controls.
     *
     * @return the duration of time, in milliseconds, to hide the playback controls from the screen after the
     * user stops interacting with the controls.
     */
    public long getPlaybackControlsFadeTimeout() {
        return mPlaybackControlsFadeTimeoutMillis.getValue();
    }

    /**
     * The threshold for showing the 'Playback is Delayed' message.
     */
    public long getPlaybackDelayedThresholdMillis() {
        return mPlaybackDelayedThresholdMillis.getValue();
    }

    /**
     * @return time delay between two playback monitor updates
     */
    public int getPlaybackMonitorDefaultDelayMillis() {
        return mPlaybackMonitorDefaultDelay.getValue();
    }

    /**
     * Get the time between updates of persisted playback position while playing.
     */
    public long getPlaybackPersistenceUpdateIntervalMillis() {
        return mPlaybackPersistenceUpdateIntervalMillis.getValue();
    }


    /**
     * Number of total shifts computed by video quality portion of QoE
     */
    public int getPlaybackVideoQualityAggregatorShiftsToReport() {
        return mPlaybackVideoQualityAggregatorShiftsToReport.getValue();
    }

    /**
     * The duration of time, in milliseconds, before the end at which to show the Prime upsell
     * @param contentType either content type of Episode or Movie
     */

    public long getPrimeUpsellDisplayTimeFromEndMillis(final ContentType contentType) {

        // Per its message, an invalid type falls back to episode. The ternary below gives every
        // non-movie type the TV value (29 s by default); movies get 4 minutes.
        Preconditions2.checkArgumentWeakly(
                ContentType.isEpisode(contentType) || ContentType.isMovie(contentType),
                "Invalid ContentType %s, falling back to Episode", contentType);

        return ContentType.isMovie(contentType)
                ? mPrimeUpsellDisplayTimeFromEndMovieMillis.getValue()
                : mPrimeUpsellDisplayTimeFromEndTvMillis.getValue();
    }

    public boolean getShouldTeardownPlaybackOnSleep() {
        return mShouldTeardownPlaybackOnSleep.getValue();
    }

    /**
     * The duration of time in milliseconds used to skip backwards in the audio/video elements.
     */
    public long getSkipBackDistanceMillis() {
        // The value passes through int, so only configured values up to Integer.MAX_VALUE ms
        // (about 24.8 days) come back unchanged.
        return mSkipBackDistanceMillis.getValue().intValue();
    }

    /**
     * The duration of time in milliseconds used to skip forward in the audio/video elements.
     */
    public long getSkipForwardDistanceMillis() {
        // Same int narrowing as the skip-back distance.
        return mSkipForwardDistanceMillis.getValue().intValue();
    }

    /**
     * Milliseconds to wait before showing spinner on playback startup.
     */
    public long getSpinnerDelayMillis() {
        return mSpinnerDelayMillis.getValue();
    }

    /**
     * Stream Switch Calculation Time (sec) is the window of history used when calculating
     * the available bandwidth.
     */

    public int getStreamSwitchCalculationTimeSeconds() {
        return mStreamSwitchCalculationTime.getValue();
    }

    /**
     * @return playback streaming quality
     */
    public StreamingConnectionSetting getStreamingQuality() {

        final StreamingConnectionSetting currentSetting;

        final int currentLegacyValue = mLegacyStreamingQuality.getValue();

        // Legacy values 0, 1 and 2 map straight to BEST, BETTER and GOOD. WIFI_ONLY (3) carries no
        // quality, so it falls into the else branch along with UNSET and any unknown number.
        if (currentLegacyValue == LEGACY_QUALITY_GOOD) {
            currentSetting = StreamingConnectionSetting.GOOD;
        } else if (currentLegacyValue == LEGACY_QUALITY_BETTER) {
            currentSetting = StreamingConnectionSetting.BETTER;
        } else if (currentLegacyValue == LEGACY_QUALITY_BEST) {
            currentSetting = StreamingConnectionSetting.BEST;
        } else {
        	final int qualitySetting;
        	
        	// Unless the server overrides these keys, WAN-capable devices default to GOOD and
        	// other devices to BEST.
        	if ( mNetworkConnectionManager.canDeviceSupportWAN() ) {
        		qualitySetting = mStreamingQualityDefaultForWanDevice.getValue();
        	} else {
        		qualitySetting = mStreamingQualityDefaultForNonWanDevice.getValue();
        	}
        	
            // A server default that matches no enum value falls back to BEST.
            currentSetting = getDefaultMobileStreamingQuality(
            		qualitySetting,
                    STREAMING_CONNECTION_SETTING_FALLBACK);
        }

        // Three-level resolution: the stored account value first, then the server override, then
        // the setting derived above. Example: with no legacy value on a WAN-capable device and
        // nothing else configured, the result is GOOD.
        final int currentQualityValue = mStreamingQuality.getValue( mStreamingQualityDefaultValue.getValue( currentSetting.getValue() ) );

        // Every call writes the resolved quality back to the account setting, so this getter also
        // acts as a setter.
        setStreamingQuality(StreamingConnectionSetting.fromInt(currentQualityValue));

        // An int with no enum entry yields currentSetting, so a setting is always returned.
        final StreamingConnectionSetting qualitySetting = getQualityOrDefault( currentQualityValue, currentSetting );

        return qualitySetting;
    }

    public Optional<StreamingConnectionSetting> getStreamingQualityForNetwork(@Nonnull final NetworkType networkType) {
        Optional<StreamingConnectionSetting> streamingSetting;
        
        Preconditions.checkNotNull(networkType, "networkType");

        // No connection means there is no quality to stream at, so absent is returned instead of a
        // setting.
        if ( networkType == NetworkType.NO_CONNECTION ) {
        	streamingSetting = Optional.absent();
        } else if ( networkType == NetworkType.WAN ) {
	        // On WAN, absent also means the user turned WAN streaming off, and the return value
	        // looks the same as for no connection.
	        if ( isWANMobileVideoEnabled() ) {
	        	streamingSetting = Optional.of(getStreamingQuality());
	        } else {
	        	streamingSetting = Optional.absent();
	        }
        } else {
	        // Any network type other than NO_CONNECTION and WAN is treated as Wi-Fi. BEST is
	        // forced only on devices that also support WAN; a Wi-Fi-only device always goes
	        // through getStreamingQuality. The && short-circuits, so shouldUseHighestQualityOnWifi
	        // and its write-back run only on WAN-capable devices.
	        if ( mNetworkConnectionManager.canDeviceSupportWAN() && shouldUseHighestQualityOnWifi() ) {
        		streamingSetting = Optional.of(StreamingConnectionSetting.BEST);
        	} else {
        		streamingSetting = Optional.of(getStreamingQuality());
        	}
        }

        return streamingSetting;
    }
    
    @Deprecated
    public long getSubtitleVisibleDurationMillis() {
        return mSubtitleVisibleDuration.getValue();
    }

    /**
     * Get the time between current stream playback position polls.
     */
    public long getTimeDataPollMillis() {
        return mTimeDataPollMillis.getValue();
    }

    /**
     * Update Stream Period's (min) is the time between stream updates when nothing has actually changed
     * Otherwise the stream gets updated immediately.
     *
     * @return update stream duration in milliseconds
     */
    public long getUpdateStreamDefaultDurationMillis() {
        // The config value is in minutes; the default of 6 gives 360,000 ms.
        return TimeUnit.MINUTES.toMillis( mUpdateStreamPeriod.getValue() );
    }

    /**
     * Get the time to keep the volume slider visible.
     */
    public long getVolumeSliderVisibileDurationMillis() {
        return mVolumeSliderVisibleDuration.getValue();
    }

    /**
     * Gets the amount of time in milliseconds AIV player should wait before triggering a check again since the last
     * check that by checking WAN buffering if needed.
     */
    public long getWANDelayTimeBetweenBufferAheadThresholdCheckMillis() {
        return mWanPlaybackDelayBetweenBufferAheadThresholdCheckMillis.getValue();
    }

    /**
     * Gets the maximum amount of buffering in milliseconds AIV player should allow on WAN networks before stopping
     * downloads.
     */
    public long getWANMaxBufferAheadTimeAllowedMillis() {
        return mWanPlaybackMaxBufferAheadTimeAllowedMillis.getValue();
    }

    /**
     * Gets the minimum amount of buffering in milliseconds AIV player should allow on WAN networks
     * afterwards if determines we need to stop download due to the maximum buffer ahead threshold
     * being reached when WAN streaming occurs.
     */
    public long getWANMinBufferAheadTimeAllowedMillis() {
        return mWanPlaybackMinBufferAheadTimeAllowedMillis.getValue();
    }

    public boolean hasSeenFirstTimeStreamingNotification() {
        return mHasSeenFirstTimeStreamingNotification.getValue();
    }

    /**
     *
     * @return true if this device is a Fire TV, a Fire Tablet or an Echo
     */
    public boolean isAmazonDevice() {
        // THIRD_PARTY is the only family for which this returns false.
        return isFireTv() || isFireTablet() || isEcho();
    }

    /**
     *
     * @return true if this device is an Echo.
     */
    public boolean isEcho() {
        return mDeviceFamily.getValue().equals( DeviceFamily.ECHO );
    }

    public boolean isEmbeddedPlaybackEnabled() {
        return mIsEmbeddedPlaybackEnabled.getValue();
    }

    /**
     *
     * @return true if this device can be called a Fire Tablet
     */
    public boolean isFireTablet() {
        return mDeviceFamily.getValue().equals( DeviceFamily.FIRE_TABLET );
    }

    /**
     *
     * @return true if this device can be called a Fire TV
     */
    public boolean isFireTv() {
        return mDeviceFamily.getValue().equals( DeviceFamily.FIRE_TV );
    }

    public boolean isImmersiveModeEnabled() {
        // Needs API 19 (KITKAT) or later whatever the server flag says. On older versions the flag
        // is not read, because && short-circuits.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mIsImmersiveModeEnabled.getValue();
    }

    public boolean isIsPlayingTrueDuringLoad() {
        return mIsPlayingTrueDuringLoad.getValue();
    }

    /*
     * null-safe method check if input lcid is a valid LCID
     */
    public boolean isLcid(@Nullable String lcid) {
        // A null lcid and an empty prefix set both give false. Matching is a case-sensitive prefix
        // test.
        if (lcid != null) {
            for (final String prefix : mValidLcidPrefixList.getValue()) {
                if (lcid.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isLiveCacheEnabled() {
        boolean liveBufferingEnabled;
        // The server flag picks the source. When it is set, the weblab decides and the plain
        // live-cache flag is ignored.
        if (mIsLiveCacheWeblabEnabled.getValue()) {
            final MobileWeblab liveBufferingWeblab =
                    ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_LIVE_CACHE_218057");
            // A missing weblab counts as disabled; every treatment other than C enables the cache.
            liveBufferingEnabled = liveBufferingWeblab != null &&
                    liveBufferingWeblab.getCurrentTreatment() != WeblabTreatment.C;
        } else {
            liveBufferingEnabled = mIsLiveCacheEnabled.getValue();
        }
        return liveBufferingEnabled;
    }

    public boolean isLiveStreamEnabled() {
        return mLiveStreamSupported.getValue();
    }

    @Deprecated
    public boolean isMismatchedUhdFrameRateSupported() {
        return mIsMismatchedUhdFrameRateSupported.getValue();
    }

    public boolean isMultiWindowSupported() {
        return mIsMultiWindowSupported.getValue();
    }

    public boolean isPIPEnabled() {
        return mIsPIPEnabled.getValue();
    }

    public boolean isPlaybackBackgroundBlack() {
        return mIsPlaybackBackgroundBlack.getValue();
    }

    /**
     *
     * @return true if the current device is a third party device
     */
    public boolean isThirdParty() {
        return mDeviceFamily.getValue().equals( DeviceFamily.THIRD_PARTY );
    }

    /**
     * @return Whether third party client media commands are enabled
     */
    public boolean isThirdPartyClientMediaCommandFeatureEnabled() {
        return mIsThirdPartyClientMediaCommandFeatureEnabled.getValue();
    }

    /**
     * @return {@code True} if WAN streaming is enabled by user;
     * {@code False} otherwise.
     */
    public boolean isWANMobileVideoEnabled() {

        final boolean isWanStreamingDisabledByUser;

        final int currentLegacyValue = mLegacyStreamingQuality.getValue();

        if( currentLegacyValue == LEGACY_QUALITY_UNSET ) {
            // If the legacy value is unset, then use the current user preference to determine if wan streaming is enabled.
            isWanStreamingDisabledByUser = mIsWANStreamingDisabledByUser.getValue(
                    mIsWANStreamingDisabledByUserDefaultValue.getValue() );

            // With no legacy value, the resolved preference is persisted through the setter. The
            // setter notifies listeners when the value differs from the stored one, so this query
            // can fire onWANStreamingPreferenceChanged.
            setIsWANStreamingEnabledByUser( !isWanStreamingDisabledByUser );
        } else {

            // Otherwise the legacy wifi-only value serves as the default for the user preference.
            final Boolean streamingDisabled = ( currentLegacyValue == LEGACY_QUALITY_WIFI_ONLY );
            // This branch only reads and writes nothing. A legacy WIFI_ONLY value (3) becomes the
            // default, so WAN counts as disabled unless the account setting says otherwise.
            isWanStreamingDisabledByUser = mIsWANStreamingDisabledByUser.getValue( streamingDisabled );
        }

        // Inverts the stored "disabled" flag to answer whether WAN streaming is enabled.
        return !isWanStreamingDisabledByUser;
    }

    public void onFirstStreamNotificationShown() {
        mHasSeenFirstTimeStreamingNotification.updateValue(true);
    }

    public boolean playback_reactiveCacheTornDownTitle() {
        return playback_reactiveCacheTornDownTitle.getValue();
    }

    public boolean playback_reactiveCacheTornDownTitleKFT() {
        return playback_reactiveCacheTornDownTitleKFT.getValue();
    }

    /**
     * Removes the {@code listener} from those that will be updated when the config value changes.
     *
     * @param listener the listener to remove
     */
    public void removePreferenceChangeListener(@Nonnull final StreamingPreferenceChangeListener listener) {

        Preconditions.checkNotNull(listener, "listener");
        mPreferenceChangeListenerProxy.removeListener(listener);
    }

    /**
     * Enable/disable WAN streaming as per user's preference.
     * @param isWanStreamingEnabledByUser true if WAN streaming is enabled; false otherwise.
     */
    public void setIsWANStreamingEnabledByUser(final boolean isWanStreamingEnabledByUser) {

        final boolean isWanStreamingDisabledByUser = !isWanStreamingEnabledByUser;

        // The old value has to be read before updateValue below. Read afterwards, it would always
        // equal the new value and listeners would never be told of a change. The comparison uses
        // the plain getValue(), not the form with a fallback.
        final boolean shouldUpdatePreference = !mIsWANStreamingDisabledByUser.getValue()
                .equals(isWanStreamingDisabledByUser);

        // Always writes, even when the value is unchanged; only the notification is conditional.
        mIsWANStreamingDisabledByUser.updateValue(isWanStreamingDisabledByUser);

        // Notify listeners if user's preference has been updated.
        if (shouldUpdatePreference) {
            // Listeners run synchronously after the new value is stored, so a listener that reads
            // it sees the update.
            mPreferenceChangeListenerProxy.onWANStreamingPreferenceChanged();
        }
    }

    /**
     * @param notifyAboutWanStreaming True if user needs to be notified about WAN streaming; False otherwise.
     */
    public void setShouldNotifyWanStreaming(final boolean notifyAboutWanStreaming) {

        mNotifyAboutWANStreaming.updateValue(notifyAboutWanStreaming);
    }

    /**
     * Sets the playback streaming quality
     */
    public void setStreamingQuality(@Nonnull StreamingConnectionSetting quality) {
        Preconditions.checkNotNull(quality, "quality");
        // Stores the int code from getValue(), not the enum name.
        mStreamingQuality.updateValue(quality.getValue());
    }

    /**
     * Enable/disable highest quality on Wifi connection as per user's preference.
     * @param useHighestQualityOnWifi true if we should use highest quality on Wifi is enabled; false otherwise.
     */
    public void setUseHighestQualityOnWifi(boolean useHighestQualityOnWifi) {
        mUseHighestQualityWhenOnWifi.updateValue(useHighestQualityOnWifi);
    }

    /**
     * @return  True if playback should check phone status;
     *          False otherwise.
     */
    public boolean shouldCheckPhoneStatusOnPlayback() {

        return mShouldCheckPhoneStatusOnPlayback.getValue();
    }

    public boolean shouldDelayPreparingPlaybackFeaturesUntilOnStarted() {
        return mDelayPreparingPlaybackFeaturesUntilOnStarted.getValue();
    }

    /**
     * @return  True if playback should display seasons offers
     *          False otherwise.
     */
    public boolean shouldDisplaySeasonOffers() {

        return mShouldDisplaySeasonOffers.getValue();
    }

    /**
     * @return True if we want our movie activity to enforce system key event categories
     */
    public boolean shouldEnforceSystemKeyEvents() {
        return mShouldEnforceSystemKeyEvents.getValue();
    }

    public boolean shouldHoldWakeLockDuringInitializationSpinner() {
        return mShouldHoldWakeLockDuringInitializationSpinner.getValue();
    }

    /**
     * @return True if user needs to be notified about WAN streaming; False otherwise.
     */
    public boolean shouldNotifyWanStreaming() {
        return mNotifyAboutWANStreaming.getValue();
    }

    public boolean shouldShowAudioFormatChangeDialog() {
        return mShouldShowAudioFormatChangeDialog.getValue();
    }

    /**
     * Controls whether to show a dialog when starting an offline playback in delayed-start.
     *
     * @return {@code true} to show the dialog; {@code false} otherwise
     */
    public boolean shouldShowOfflineDelayedStartDialog() {
        return mShouldShowOfflineDelayedStartDialog.getValue();
    }

    /**
     * @return {@code true} if the streaming notification should be shown prior to playback; {@code false} otherwise
     */
    public boolean shouldShowStreamingNotification() {
        return mShouldShowStreamingNotification.getValue();
    }

    /**
     * @return {@code true} if the HDCP checking should be skipped; {@code false} otherwise
     */
    @Deprecated
    public boolean shouldSkipHdcpChecking() {
        return mShouldSkipHdcpChecking.getValue();
    }

    /**
     * Check if passed URL type supports update stream or not.
     * @return {@code true} if it is supported; {@code false} otherwise.
     */
    public boolean shouldSupportUpdateStream(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");

        boolean result = false;
        for (final String urlTypeSupported : mUpdateStreamUrlTypeSupportSet.getValue()) {
            // Case-insensitive, so server entries need not match the enum's case. An empty set
            // supports no URL type.
            if (urlTypeSupported.equalsIgnoreCase(urlType.toString())) {
                result = true;
                break;
            }
        }

        return result;

    }

    /**
     * Get the boolean value for the config of 'shouldUseFeatureAsFallbackVMT'
     * @return the boolean value for the config of 'shouldUseFeatureAsFallbackVMT'
     */
    public boolean shouldUseFeatureAsFallbackVMT() {
        return mShouldUseFeatureAsFallbackVMT.getValue();
    }
    
    /**
     * Reads whether to use the highest quality on wifi and persists the result.
     */
    public boolean shouldUseHighestQualityOnWifi() {

    	final boolean value = mUseHighestQualityWhenOnWifi.getValue( mUseHighestQualityWhenOnWifiDefaultValue.getValue() );
    	// Writes the resolved value back on each call, so the account setting holds it from then
    	// on.
    	setUseHighestQualityOnWifi(value);
    	
        return value;
    }

    /**
     * @return true if we should specify a default UHD rendition in Manifest
     */
    @Deprecated
    public boolean supportDefaultUhdDisplayMode() {
        return mSupportDefaultUhdDisplayMode.getValue();
    }

    public boolean triggerPIPOnMultitasking() {
        return mTriggerPIPOnMultiasking.getValue();
    }

    @Nonnull
    private StreamingConnectionSetting getQualityOrDefault(final int currentValue,
                                                           @Nonnull final StreamingConnectionSetting defaultQuality) {
        Preconditions.checkNotNull(defaultQuality, "defaultQuality");

        StreamingConnectionSetting quality = defaultQuality;

        // The first matching code wins; an unmatched value returns defaultQuality, the same search
        // as getDefaultMobileStreamingQuality.
        for (final StreamingConnectionSetting entry : StreamingConnectionSetting.values()) {
            if (entry.getValue() == currentValue) {
                quality = entry;
                break;
            }
        }

        return quality;
    }

    /**
     * Interface for those who are interested in updates to the data.
     */
    public interface StreamingPreferenceChangeListener {

        /**
         * Notify listeners that the user's WAN preference has changed.
         */
        void onWANStreamingPreferenceChanged();
    }

    private static class PreferenceChangeListenerProxy extends SetListenerProxy<StreamingPreferenceChangeListener>
            implements StreamingPreferenceChangeListener {

        @Override
        public void onWANStreamingPreferenceChanged() {

            // Listeners are called one after another on the caller's thread. An exception from one
            // propagates and the remaining listeners are not called.
            for (final StreamingPreferenceChangeListener listener : getListeners()) {
                listener.onWANStreamingPreferenceChanged();
            }
        }
    }
}
