/*
 * Holds the ad playback settings as one lazily created MediaConfigBase singleton. Each field is
 * built once through the base class helpers from a config key and a default, and each getter calls
 * getValue() on every use instead of keeping its own copy. A few getters do more than pass a value
 * through: the ad master switch also needs the framework debug configuration, tracking is the
 * inverse of a hard-off flag, the Draper check compares a lower-cased ad system with a set, and
 * the ad master cuepoint is built from a manifest fetched over the network. Callers reach every
 * setting through getInstance().
 */
package com.amazon.avod.media.ads.internal.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.cuepoint.CuepointPlaylistMetadata;
import com.amazon.atv.cuepoint.ManifestFormat;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.core.Framework;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.DataUnit;
import com.amazonaws.util.IOUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * See {@link MediaConfigBase} for convenience methods for creating configuration.
 */
public class AdsConfig extends MediaConfigBase {
    /**
     * Read only by getAdSkipInfo, which passes it as the last AdSkipInfo argument for the injected
     * ad master ad.
     */
    private static final int AD_MASTER_SKIP_MINIMUM_AD_LENGTH = 0;
    /**
     * Read only by getAdSkipInfo, which passes it as the second AdSkipInfo argument, so the skip
     * option for the ad master ad uses a fixed 2 seconds whatever the config holds.
     */
    private static final int AD_MASTER_SKIP_SHOW_AFTER_SECONDS = 2;
    /**
     * Not volatile, but it is read and written only inside the AdsConfig.class lock in
     * getInstance, which makes the assignment visible to every later caller.
     */
    private static AdsConfig INSTANCE;

    /**
     * The TimeUnit argument matches the milliseconds in the key name, and the default is 45,000
     * ms, which is 45 seconds.
     */
    private final TimeConfigurationValue mAdPreloadDownloadTimeout =
            newTimeConfigurationValue("ads_preloadDownloadTimeoutMilliseconds", TimeSpan.fromMilliseconds(45_000),
                                      TimeUnit.MILLISECONDS);

    /**
     * Urls for ad content that is allowed to launch deep link into an external browser
     */
    private final ConfigurationValue<Set<String>> mWhitelistUrls =
            newStringSetConfigValue("ads_clickThroughWhitelist", "", ";");

    /**
     * Urls for ad content that is disallowed to launch deep link into an external browser
     */
    private final ConfigurationValue<Set<String>> mBlacklistUrls =
            newStringSetConfigValue("ads_clickThroughBlacklist", "", ";");

    /**
     * The default is a semicolon-separated list, split on ";" into separate set entries.
     */
    private final ConfigurationValue<Set<String>> mAllowedCookieDomains =
            newStringSetConfigValue("ads_cookieDomainWhitelist", "store.example;vindicosuite.com", ";");

    /**
     * The default is 50 megabytes, converted to a byte count by DataUnit.
     */
    private final ConfigurationValue<Long> mAdCacheMaxSizeBytes =
            newLongConfigValue("ads_cacheSizeBytes", DataUnit.MEGABYTES.toBytes(50.f));

    /**
     * The key starts with "ad_" rather than the "ads_" used by the other keys, so it must be set
     * under that exact name.
     */
    private final ConfigurationValue<Integer> mAdCacheBitrateKbps =
            newIntConfigValue("ad_cacheBitrateKbps", 5_000);

    /**
     * A float multiplier read through getAdBreakBufferMillisFactor, with 1.5 as its default.
     */
    private final ConfigurationValue<Float> mAdBreakBufferMillisFactor =
            newFloatConfigValue("ads_adBreakBufferMillisFactor", 1.5f);

    /**
     * Paired with the millis factor above and read through getAdBreakNumBuffersThreshold.
     */
    private final ConfigurationValue<Integer> mAdBreakNumBuffersThreshold =
            newIntConfigValue("ads_adBreakNumBuffersThreshold", 3);

    /**
     * Stored in seconds, with a default of 10 seconds.
     */
    private final TimeConfigurationValue mAdClipPrepareTimeout =
            newTimeConfigurationValue("ads_clipPrepareTimeoutSeconds",
                    TimeSpan.fromSeconds(10), TimeUnit.SECONDS);

    /**
     * A default of 1.0 leaves the scale factor neutral.
     */
    private final ConfigurationValue<Float> mAdVolumeScaleFactor =
            newFloatConfigValue("ads_adVolumeScaleFactor", 1.0f);

    //TEVS
    private final TimeConfigurationValue mTEVSRequestFrequency =
            newTimeConfigurationValue("ads_mTEVSRequestFrequencyInSeconds", TimeSpan.fromSeconds(6),
                    TimeUnit.SECONDS);

    /**
     * The default of 1,000 ms equals one second, the unit that both the key name and
     * TimeUnit.SECONDS use.
     */
    private final TimeConfigurationValue mGPAIDFetchTimeOut =
            newTimeConfigurationValue("ads_GPAIDFetchTimeOutInSeconds", TimeSpan.fromMilliseconds(1_000),
                    TimeUnit.SECONDS);

    /**
     * Read through shouldRefreshTrackingUriForLive. It is separate from the emsg flag below, and
     * both flags can be on together.
     */
    private final ConfigurationValue<Boolean> mLiveTrackingUriRefreshEnabled =
            newBooleanConfigValue("ads_refreshTrackingUriForLive", true);
    /**
     * Read through shouldRefreshTrackingUriOnEmsg and off by default.
     */
    private final ConfigurationValue<Boolean> mLiveTrackingEmsgRefreshEnabled =
            newBooleanConfigValue("ads_enableEmsgBasedTrackingUriForLive", false);

    /**
     * Exposed only in inverted form by isTrackingEnabled, so its default of false leaves tracking
     * enabled.
     */
    private final ConfigurationValue<Boolean> mLiveTrackingHardOff =
            newBooleanConfigValue("ads_refreshTrackingUriForLiveHardOff", false);

    /**
     * The size of the live beacon thread count returned by getBeaconThreadCount.
     */
    private final ConfigurationValue<Integer> mAdLiveBeaconThreads =
            newIntConfigValue("ads_liveBeaconThreads", 2);

    /**
     * A live-only beacon timeout of 4,000 ms, separate from the general mBeaconTimeout.
     */
    private final TimeConfigurationValue mLiveBeaconTimeout =
            newTimeConfigurationValue("ads_liveBeaconTimeoutMillis", TimeSpan.fromMilliseconds(4_000), TimeUnit.MILLISECONDS);

    /**
     * Off by default, so getHonorAdScalableProperty returns false unless the config sets it.
     */
    private final ConfigurationValue<Boolean> mHonorAdScalableProperty =
            newBooleanConfigValue("ads_honorAdScalableProperty", false);

    /**
     * On by default.
     */
    private final ConfigurationValue<Boolean> mIgnoreUnsupportedCreativeTypes =
            newBooleanConfigValue("ads_ignoreUnsupportedCreativeTypes", true);

    /**
     * Read through getPreInitAdPreloadingEnabled.
     */
    private final ConfigurationValue<Boolean> mPreInitAdPreloadingEnabled =
            newBooleanConfigValue("ads_enablePreInitAdPreloading", true);

    /**
     * The enable flag for the prime pre-roll cache. mSkipMissedPrimePreRollAds below is a separate
     * setting.
     */
    private final ConfigurationValue<Boolean> mPrimePreRollCacheEnabled =
            newBooleanConfigValue("ads_enablePrimePreRollCache", true);

    /**
     * Off by default.
     */
    private final ConfigurationValue<Boolean> mSkipMissedPrimePreRollAds =
            newBooleanConfigValue("ads_skipMissedPrimePreRollAds", false);

    /**
     * Off by default, so VAST manifests are written to the logs only when the config turns this
     * on.
     */
    private final ConfigurationValue<Boolean> mDumpVastManifestToLogs =
            newBooleanConfigValue("ads_dumpVastManifestToLogs", false);

    /**
     * Read through isAdIdBasedCachingEnabled.
     */
    private final ConfigurationValue<Boolean> mEnabledAdIdBasedCaching =
            newBooleanConfigValue("ads_enableAdIdBasedCaching", true);

    /**
     * Persistent caching is on by default for Draper pre-rolls but off by default for the AVOD
     * pre-rolls below.
     */
    private final ConfigurationValue<Boolean> mEnablePersistentCacheForDraperPreRolls =
            newBooleanConfigValue("ads_enablePersistentCacheForDraperPreRolls", true);

    /**
     * Read through isPersistentCacheForAvodPreRollsEnabled.
     */
    private final ConfigurationValue<Boolean> mEnablePersistentCacheForAvodPreRolls =
            newBooleanConfigValue("ads_enablePersistentCacheForAvodPreRolls", false);

    /**
     * The number of retries allowed when sending each beacon
     */
    private final ConfigurationValue<Integer> mBeaconRetries =
            newIntConfigValue("ads_beaconRetries", 3);
    /**
     * The timeout for sending beacons.
     */
    private final TimeConfigurationValue mBeaconTimeout =
            newTimeConfigurationValue("ads_beaconTimeout",
                    TimeSpan.fromMilliseconds(10_000), TimeUnit.MILLISECONDS);

    /**
     * The number of retries allowed when sending each outgoing request
     */
    private final ConfigurationValue<Integer> mRequestRetries =
            newIntConfigValue("ads_requestRetries", 3);

    /**
     * The timeout for sending an outgoing ads request.
     */
    private final TimeConfigurationValue mRequestTimeout =
            newTimeConfigurationValue("ads_requestTimeout",
                    TimeSpan.fromMilliseconds(3000), TimeUnit.MILLISECONDS);

    /**
     * The User Agent string that should be sent with outgoing requests.
     */
    private final ConfigurationValue<String> mUserAgent =
            newStringConfigValue("ads_userAgent", "AivAndroidPlayer/1.0 (AndroidDevice)");

    /**
     * With 1,300 ms in and 750 ms out, the default in and out transitions have different lengths.
     */
    private final TimeConfigurationValue mAdTransitionInTime =
            newTimeConfigurationValue("ads_transitionInTimeMillis",
                    TimeSpan.fromMilliseconds(1300), TimeUnit.MILLISECONDS);

    /**
     * Read through getAdTransitionOutTime.
     */
    private final TimeConfigurationValue mAdTransitionOutTime =
            newTimeConfigurationValue("ads_transitionOutTimeMillis",
                    TimeSpan.fromMilliseconds(750), TimeUnit.MILLISECONDS);

    /**
     * Defaults to an interval of one second.
     */
    private final TimeConfigurationValue mTimeDataChangeEventSchedulerInterval =
            newTimeConfigurationValue("", TimeSpan.fromSeconds(1), TimeUnit.SECONDS);

    /**
     * Draper offer types for which an ad that isn't ready is skipped instead of waited for.
     */
    private final ConfigurationValue<Set<String>> mDNWFDOfferTypeList =
            newSemicolonDelimitedStringSetConfigurationValue("ads_DoNotWaitForDraperOfferTypeList");

    /**
     * This is the only boolean here that passes a ConfigType (SERVER) explicitly. The others use
     * the base class default.
     */
    private final ConfigurationValue<Boolean> mShouldEnableEmptyAdsManifestParsingOptimization =
            newBooleanConfigValue("ads_ShouldEnableEmptyAdsManifestParsingOptimization",
                    true, ConfigType.SERVER);

    /**
     * Built without a default, and returned by getBlackListAdTypes.
     */
    private final ConfigurationValue<Set<String>> mBlackListOfferTypes =
            newSemicolonDelimitedStringSetConfigurationValue("ads_offerTypeBlackList");

    /**
     * Defaults to 250 ms.
     */
    private final TimeConfigurationValue mAdSelectionTimeSpan =
            newTimeConfigurationValue("ads_selectorTimeSpanMilliseconds",
                    TimeSpan.fromMilliseconds(250), TimeUnit.MILLISECONDS);

    /**
     * isAdBreakDraper lower-cases only the ad system, so entries in this set must be written in
     * lowercase to match.
     */
    private final ConfigurationValue<Set<String>> mDraperTypes =
            newSemicolonDelimitedStringSetConfigurationValue("ads_DraperTypes",
                    "atvdraperschedulingservice");

    /**
     * Defaults to 5 seconds, half the 10-second clip prepare timeout.
     */
    private final TimeConfigurationValue mAdClipBufferingTimeout =
            newTimeConfigurationValue("ads_clipBufferingTimeoutSeconds",
                    TimeSpan.fromSeconds(5), TimeUnit.SECONDS);

    /**
     * Whether to show ad master (a Default/Fallback Ad that is injected dynamically at run time).
     * Shown only when the debug configuration is enabled and this config is enabled.
     */
    private final ConfigurationValue<Boolean> mAdMasterEnabled =
            newBooleanConfigValue("ads_adMaster_enabled", false);

    /**
     * The URL of the ad master encoded cuepoint manifest
     */
    private final ConfigurationValue<String> mAdMasterEncodedManifestURL =
            newStringConfigValue("ads_adMaster_encodedManifestURL",
                    "https://tiny.store.example/drapermanifest");

    /**
     * Panel url for the Learn More from ad master
     */
    private final ConfigurationValue<String> mAdMasterLearnMoreURL =
            newStringConfigValue("ads_adMaster_learnMoreURL", "https://www.store.example");

    /**
     * Whether to enable skip for ad master
     */
    private final ConfigurationValue<Boolean> mAdMasterSkipEnabled =
            newBooleanConfigValue("ads_adMaster_skipEnabled", true);

    /**
     * Whether to enable add to watch list for ad master
     */
    private final ConfigurationValue<Boolean> mAdMasterAddToWatchlistEnabled =
            newBooleanConfigValue("ads_adMaster_addToWatchlistEnabled", true);

    /**
     * Whether aggressive caching and preloading mid roll ads are enabled.
     */
    private final ConfigurationValue<Boolean> mAdMidRollAggressiveCaching =
        newBooleanConfigValue("ads_enableMidRollAggressiveCaching", true);

    /**
     * Read through isBoltHttpClientEnabledForAds.
     */
    private final ConfigurationValue<Boolean> mUseBoltHttp =
            newBooleanConfigValue("ads_useBoltHttp", true);

    /**
     * Read through shouldUseDeviceUserAgent, which is separate from the mUserAgent string.
     */
    private final ConfigurationValue<Boolean> mUseDeviceUserAgent =
            newBooleanConfigValue("ads_useDeviceUserAgent", true);

    /**
     * Read through shouldSuppressCuepointsForChildRole.
     */
    private final ConfigurationValue<Boolean> mSuppressCuepointsForChildRole =
            newBooleanConfigValue("ads_suppressCuepointsForChildRole", true);

    /**
     * Exposed by shouldSuppressAdClipStartStartReporting.
     */
    private final ConfigurationValue<Boolean> mSuppressAdClipStartStopReporting =
            newBooleanConfigValue("ads_suppressAdClipStartStopReporting", true);

    /**
     * Private so that the single instance from getInstance is the only one and all callers share
     * the same config fields.
     */
    private AdsConfig() { }

    @Nonnull
    public static AdsConfig getInstance() {
        // The class lock is taken on every call, not only the first, so two threads can never
        // create two instances.
        synchronized (AdsConfig.class) {
            if (INSTANCE == null) {
                INSTANCE = new AdsConfig();
            }
            return INSTANCE;
        }
    }

    public float getAdBreakBufferMillisFactor() {
        return mAdBreakBufferMillisFactor.getValue();
    }

    public int getAdBreakNumBuffersThreshold() {
        return mAdBreakNumBuffersThreshold.getValue();
    }

    @Nonnull
    public TimeSpan getAdClipBufferingTimeout() {
        return mAdClipBufferingTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getAdClipPrepareTimeout() {
        return mAdClipPrepareTimeout.getValue();
    }

    /**
     * The && short-circuits, so the ad master flag is not read when the debug configuration is
     * off, and then the result is false whatever the flag holds.
     */
    public boolean getAdMasterEnabled() {
        return Framework.isDebugConfigurationEnabled() && mAdMasterEnabled.getValue();
    }

    /**
     * Returns the ad master cuepoint to inject into the show's cuepoints
     */
    @Nonnull
    public CuepointPlaylist getAdMasterInjectedCuepoint() {
        // The builder is filled in steps: metadata first, then the manifest, then the format, and
        // only then is build() called.
        final CuepointPlaylist.Builder cuepointPlaylistBuilder = new CuepointPlaylist.Builder();
        final CuepointPlaylistMetadata.Builder playlistMetadataBuilder = new CuepointPlaylistMetadata.Builder();
        // Turns on the countdown timer for the injected playlist. This is the only metadata field
        // set here.
        playlistMetadataBuilder.showCountdownTimer = true;
        cuepointPlaylistBuilder.additionalMetadata = playlistMetadataBuilder.build();
        // The stream is read on the calling thread and closed by try-with-resources. A malformed
        // URL throws MalformedURLException, a subclass of IOException, so it lands in the same
        // catch as a failed read.
        try (InputStream manifestStream = new URL(mAdMasterEncodedManifestURL.getValue()).openStream()) { // Read the encoded manifest from the configured URL
            cuepointPlaylistBuilder.encodedManifest = IOUtils.toString(manifestStream);
        } catch (IOException ioException) { // Intentionally empty string
            cuepointPlaylistBuilder.encodedManifest = "";
        }
        // The format is set to VMAP_VAST even when the catch above left the manifest empty.
        cuepointPlaylistBuilder.format = ManifestFormat.VMAP_VAST;
        return cuepointPlaylistBuilder.build();
    }

    /**
     * Returns the injected Learn More panel URL from ad master
     */
    @Nonnull
    public String getAdMasterInjectedLearnMoreURL() {
        return mAdMasterLearnMoreURL.getValue();
    }

    @Nonnull
    public TimeSpan getAdSelectionTimeSpan() {
        return mAdSelectionTimeSpan.getValue();
    }

    /**
     * Returns an "AdSkipInfo" object for the injected Ad Master Ad
     */
    @Nullable
    public AdSkipInfo getAdSkipInfo() {
        // Returns null when skip is disabled for the ad master, so callers must handle null as the
        // @Nullable says. Otherwise it returns a new object on each call, with skip on, 2 seconds
        // for showing, and 0 for the minimum ad length.
        return !mAdMasterSkipEnabled.getValue() ?
                null :
                new AdSkipInfo(true, AD_MASTER_SKIP_SHOW_AFTER_SECONDS, AD_MASTER_SKIP_MINIMUM_AD_LENGTH);
    }

    @Nonnull
    public TimeSpan getAdTransitionInTime() {
        return mAdTransitionInTime.getValue();
    }

    @Nonnull
    public TimeSpan getAdTransitionOutTime() {
        return mAdTransitionOutTime.getValue();
    }

    public float getAdVolumeScaleFactor() {
        return mAdVolumeScaleFactor.getValue();
    }

    /**
     * Returns the ad master watchlist flag, which defaults to true.
     */
    public boolean getAddToWatchlistEnabled() {
        return mAdMasterAddToWatchlistEnabled.getValue();
    }

    public Set<String> getAllowedCookieDomains() {
        return mAllowedCookieDomains.getValue();
    }

    public int getBeaconRetries() {
        return mBeaconRetries.getValue();
    }

    /**
     * Returns the live beacon thread setting, which defaults to 2.
     */
    public int getBeaconThreadCount() {
        return mAdLiveBeaconThreads.getValue();
    }

    @Nonnull
    public TimeSpan getBeaconTimeout() {
        return mBeaconTimeout.getValue();
    }

    /**
     * Returns the offer-type blacklist from mBlackListOfferTypes.
     */
    public Set<String> getBlackListAdTypes() {
        return mBlackListOfferTypes.getValue();
    }
    public Set<String> getBlacklistUrls() {
        return mBlacklistUrls.getValue();
    }

    public int getCacheBitrateKbps() {
        return mAdCacheBitrateKbps.getValue();
    }

    /**
     * Returns the long from mAdCacheMaxSizeBytes, by default the byte count of 50 megabytes.
     */
    public long getCacheMaxSizeBytes() {
        return mAdCacheMaxSizeBytes.getValue();
    }

    @Nonnull
    public TimeSpan getGPAIDFetchTimeOut() {
        return mGPAIDFetchTimeOut.getValue();
    }

    public boolean getHonorAdScalableProperty() {
        return mHonorAdScalableProperty.getValue();
    }

    public boolean getIgnoreUnsupportedCreativeTypes() {
        return mIgnoreUnsupportedCreativeTypes.getValue();
    }

    @Nonnull
    public TimeSpan getLiveBeaconTimeout() {
        return mLiveBeaconTimeout.getValue();
    }

    public boolean getPreInitAdPreloadingEnabled() {
        return mPreInitAdPreloadingEnabled.getValue();
    }

    public TimeSpan getPreloadDownloadTimeout() {
        return mAdPreloadDownloadTimeout.getValue();
    }

    public boolean getPrimePreRollCacheEnabled() {
        return mPrimePreRollCacheEnabled.getValue();
    }

    public int getRequestRetries() {
        return mRequestRetries.getValue();
    }

    @Nonnull
    public TimeSpan getRequestTimeout() {
        return mRequestTimeout.getValue();
    }

    public boolean getSkipMissedPrimePreRollAds() {
        return mSkipMissedPrimePreRollAds.getValue();
    }

    @Nonnull
    public TimeSpan getTEVSRequestFrequency() {
        return mTEVSRequestFrequency.getValue();
    }

    /**
     * Returns the one-second scheduler interval by default.
     */
    public TimeSpan getTimeDataChangeEventSchedulerInterval() {
        return mTimeDataChangeEventSchedulerInterval.getValue();
    }

    public String getUserAgent() {
        return mUserAgent.getValue();
    }

    public Set<String> getWhitelistUrls() {
        return mWhitelistUrls.getValue();
    }

    public boolean isAdBreakDraper(@Nonnull final AdBreak adBreak) {
        // A null adBreak throws NullPointerException with the message "adBreak" before any lookup.
        Preconditions.checkNotNull(adBreak, "adBreak");
        final String adSystem = adBreak.getAdSystem();
        // A null ad system gives false. Otherwise the match ignores case on the ad system's side
        // only: "ATVDraperSchedulingService" is lowered to "atvdraperschedulingservice", which is
        // in the default set, so it returns true.
        return adSystem != null && (mDraperTypes.getValue().contains(adSystem.toLowerCase()));
    }

    public boolean isAdIdBasedCachingEnabled() {
        return mEnabledAdIdBasedCaching.getValue();
    }

    public boolean isBoltHttpClientEnabledForAds() {
        return mUseBoltHttp.getValue();
    }

    public boolean isMidRollAggressiveCachingEnabled() {
        return mAdMidRollAggressiveCaching.getValue();
    }

    public boolean isPersistentCacheForAvodPreRollsEnabled() {
        return mEnablePersistentCacheForAvodPreRolls.getValue();
    }

    public boolean isPersistentCacheForDraperPreRollsEnabled() {
        return mEnablePersistentCacheForDraperPreRolls.getValue();
    }

    /**
     * Returns true unless the hard-off flag is set, so with the default of false, tracking is on.
     */
    public boolean isTrackingEnabled() {
        return !mLiveTrackingHardOff.getValue();
    }

    public boolean shouldDumpVastManifestToLogs() {
        return mDumpVastManifestToLogs.getValue();
    }

    public boolean shouldEnableEmptyAdsManifestParsingOptimization() {
        return mShouldEnableEmptyAdsManifestParsingOptimization.getValue();
    }

    public boolean shouldRefreshTrackingUriForLive() {
        return mLiveTrackingUriRefreshEnabled.getValue();
    }

    public boolean shouldRefreshTrackingUriOnEmsg() {
        return mLiveTrackingEmsgRefreshEnabled.getValue();
    }

    /**
     * Query whether an Ad of the given offer type should be skipped if it isn't ready
     */
    public boolean shouldSkipAdIfNotReady(@Nonnull final String offerType) {
        // An exact, case-sensitive set lookup. Unlike isAdBreakDraper, the offer type is not
        // lower-cased first.
        return mDNWFDOfferTypeList.getValue().contains(offerType);
    }

    public boolean shouldSuppressAdClipStartStartReporting() {
        return mSuppressAdClipStartStopReporting.getValue();
    }

    public boolean shouldSuppressCuepointsForChildRole() {
        return mSuppressCuepointsForChildRole.getValue();
    }

    public boolean shouldUseDeviceUserAgent() {
        return mUseDeviceUserAgent.getValue();
    }
}
