package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link PlaybackSupportEvaluator} implementation which delegate to another
 * {@link PlaybackSupportEvaluator} implementation and caches the delegate evaluation results
 * locally for cold start purposes.  Until a delegate is set via
 * {@link #initialize(PlaybackSupportEvaluator)}, queries are answered from the cache where
 * possible.
 */
public class CachingPlaybackSupportEvaluator implements PlaybackSupportEvaluator {

    /**
     * The delegate which all queries are passed to.
     */
    private PlaybackSupportEvaluator mPlaybackSupportEvaluatorDelegate;

    /**
     * Class which holds all the cached configs.  Configs are automatically loaded and save on their
     * respective get()/set() calls.
     */
    private final CachedPlaybackSupportConfig mCachedPlaybackSupportConfig;

    /**
     * The {@link InitializationLatch} which tracks whether the delegate
     * {@link PlaybackSupportEvaluator} is set as complete via {@link InitializationLatch#complete()}
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Creates a new {@link CachingPlaybackSupportEvaluator}
     */
    public CachingPlaybackSupportEvaluator() {
        this(CachedPlaybackSupportConfig.getInstance());
    }

    /**
     * Dependency injection constructor for unit testing
     */
    @VisibleForTesting
    CachingPlaybackSupportEvaluator(@Nonnull final CachedPlaybackSupportConfig cachedPlaybackSupportConfig) {
        // The cache is required; every query before initialize() reads only from it.
        mCachedPlaybackSupportConfig = Preconditions.checkNotNull(cachedPlaybackSupportConfig, "cachedPlaybackSupportConfig");
    }

    /**
     * Singleton holder class
     */
    private static class SingletonHolder {
        /**
         * The holder class delays construction until the first getInstance() call. The JVM's
         * class-initialization locking makes that construction happen once across threads.
         */
        public static final CachingPlaybackSupportEvaluator INSTANCE = new CachingPlaybackSupportEvaluator();
    }

    /**
     * Gets the singleton instance of this {@link CachingPlaybackSupportEvaluator}
     */
    public static CachingPlaybackSupportEvaluator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nonnull
    @Override
    @SafeBeforeInitialization
    public List<String> getDeviceBitrateAdaptationsOverride(@Nullable final RendererSchemeType requestedRenderer) {
        final List<String> bitrateAdaptationOverrides;
        // Before the latch completes, the answer comes from the persisted cache, even if no
        // delegate has been set. The persisted defaults are false for flags, an empty-string list
        // for overrides and None for HDR formats.
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            bitrateAdaptationOverrides = mPlaybackSupportEvaluatorDelegate.getDeviceBitrateAdaptationsOverride(requestedRenderer);
            // The cache is written only when the value changed, which avoids a persistent write on
            // every query.
            if (!Objects.equal(bitrateAdaptationOverrides, mCachedPlaybackSupportConfig.getDeviceBitrateAdaptationsOverride())) {
                mCachedPlaybackSupportConfig.setDeviceBitrateAdaptionsOverride(bitrateAdaptationOverrides);
            }
        } else {
            //Return cached result
            bitrateAdaptationOverrides = mCachedPlaybackSupportConfig.getDeviceBitrateAdaptationsOverride();
        }
        return bitrateAdaptationOverrides;
    }

    @Nonnull
    @Override
    @SafeBeforeInitialization
    public List<String> getDeviceVideoCodecOverride(@Nullable final RendererSchemeType requestedRenderer) {
        final List<String> videoCodecOverrides;
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            videoCodecOverrides = mPlaybackSupportEvaluatorDelegate.getDeviceVideoCodecOverride(requestedRenderer);
            if (!Objects.equal(videoCodecOverrides, mCachedPlaybackSupportConfig.getDeviceVideoCodecOverride())) {
                mCachedPlaybackSupportConfig.setDeviceVideoCodecOverride(videoCodecOverrides);
            }
        } else {
            //Return cached result
            videoCodecOverrides = mCachedPlaybackSupportConfig.getDeviceVideoCodecOverride();
        }
        return videoCodecOverrides;
    }

    @Nonnull
    @Override
    @SafeBeforeInitialization
    public PlaybackSupportInfo getPlaybackSupportInfo(@Nullable final RendererSchemeType requestedRenderer) {
        final PlaybackSupportInfo supportInfo;
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            supportInfo = mPlaybackSupportEvaluatorDelegate.getPlaybackSupportInfo(requestedRenderer);
            // Compared by identity. PlaybackSupportInfo is read back through an enum config value,
            // so equal values are the same constant.
            if (supportInfo != mCachedPlaybackSupportConfig.getPlaybackSupportInfo()) {
                mCachedPlaybackSupportConfig.setPlaybackSupportInfo(supportInfo);
            }
        } else {
            //Return cached result
            supportInfo = mCachedPlaybackSupportConfig.getPlaybackSupportInfo();
        }
        return supportInfo;
    }

    @Nonnull
    @Override
    @SafeBeforeInitialization
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(@Nullable final RendererSchemeType requestedRenderer) {
        final ImmutableList<PlaybackResourceServiceConstants.HdrFormat> deviceSupportedHrFormats;
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            deviceSupportedHrFormats = mPlaybackSupportEvaluatorDelegate.getSupportedHdrFormats(requestedRenderer);
            // The persisted form is a list of enum names. A null from the delegate would fail when
            // its formats are converted for storage.
            if (!Objects.equal(deviceSupportedHrFormats, mCachedPlaybackSupportConfig.getSupportedHdrFormats())) {
                mCachedPlaybackSupportConfig.setDeviceSupportedHdrFormats(deviceSupportedHrFormats);
            }
        } else {
            //Return cached result
            deviceSupportedHrFormats = mCachedPlaybackSupportConfig.getSupportedHdrFormats();
        }
        return deviceSupportedHrFormats;
    }

    /**
     * Initialize this {@link CachingPlaybackSupportEvaluator} with the given Delegate.
     * All forwarded query calls will be passed to this delegate
     * @param playbackSupportEvaluatorDelegate The backing delegate whose queries results will be
     * cached for later use.
     */
    public void initialize(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluatorDelegate) {
        // Checked before the latch starts, so a null delegate leaves this instance uninitialized.
        Preconditions.checkNotNull(playbackSupportEvaluatorDelegate, "playbackSupportEvaluator");

        //Start the latch with a 180 second timeout
        mInitializationLatch.start(180, TimeUnit.SECONDS);

        // This must be assigned before complete() runs. Queries that see the latch as initialized
        // dereference the delegate without a null check.
        mPlaybackSupportEvaluatorDelegate = playbackSupportEvaluatorDelegate;

        //Pre-cache the default values
        mCachedPlaybackSupportConfig.setPlaybackSupportInfo(mPlaybackSupportEvaluatorDelegate.getPlaybackSupportInfo(null));
        mCachedPlaybackSupportConfig.setIsUhdSupported(mPlaybackSupportEvaluatorDelegate.isUhdSupported(null));
        mCachedPlaybackSupportConfig.setIsHdSupported(mPlaybackSupportEvaluatorDelegate.isHdSupported(null));
        mCachedPlaybackSupportConfig.setIsHdrSupported(mPlaybackSupportEvaluatorDelegate.isHdrSupported(null));
        mCachedPlaybackSupportConfig.setDeviceSupportedHdrFormats(mPlaybackSupportEvaluatorDelegate.getSupportedHdrFormats(null));
        mCachedPlaybackSupportConfig.setIsDolbyDigitalPlusSupported(mPlaybackSupportEvaluatorDelegate.isDolbyDigitalPlusSupported(null));
        mCachedPlaybackSupportConfig.setIsHevcSupported(mPlaybackSupportEvaluatorDelegate.isHevcSupported(null));
        mCachedPlaybackSupportConfig.setDeviceVideoCodecOverride(mPlaybackSupportEvaluatorDelegate.getDeviceVideoCodecOverride(null));
        mCachedPlaybackSupportConfig.setDeviceBitrateAdaptionsOverride(mPlaybackSupportEvaluatorDelegate.getDeviceBitrateAdaptationsOverride(null));

        //We now have cached data
        mCachedPlaybackSupportConfig.onCachedData();

        //Unblock waiting queries
        mInitializationLatch.complete();
    }

    @Override
    @SafeBeforeInitialization
    public boolean isDolbyDigitalPlusSupported(@Nullable final RendererSchemeType requestedRenderer) {
        final boolean supported;
        // The delegate's answer for the given renderer overwrites the single cached value. Queries
        // for different renderers therefore replace each other in the cache.
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            supported = mPlaybackSupportEvaluatorDelegate.isDolbyDigitalPlusSupported(requestedRenderer);
            if (supported != mCachedPlaybackSupportConfig.isDolbyDigitalPlusSupported()) {
                mCachedPlaybackSupportConfig.setIsDolbyDigitalPlusSupported(supported);
            }
        } else {
            //Return cached result
            supported = mCachedPlaybackSupportConfig.isDolbyDigitalPlusSupported();
        }
        return supported;
    }

    @Override
    @SafeBeforeInitialization
    public boolean isHdSupported(@Nullable final RendererSchemeType requestedRenderer) {
        final boolean supported;
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            supported = mPlaybackSupportEvaluatorDelegate.isHdSupported(requestedRenderer);
            if (supported != mCachedPlaybackSupportConfig.isHdSupported()) {
                mCachedPlaybackSupportConfig.setIsHdSupported(supported);
            }
        } else {
            //Return cached result
            supported = mCachedPlaybackSupportConfig.isHdSupported();
        }
        return supported;
    }

    @Override
    @SafeBeforeInitialization
    public boolean isHdrSupported(@Nullable final RendererSchemeType requestedRenderer) {
        final boolean supported;
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            supported = mPlaybackSupportEvaluatorDelegate.isHdrSupported(requestedRenderer);
            if (supported != mCachedPlaybackSupportConfig.isHdrSupported()) {
                mCachedPlaybackSupportConfig.setIsHdrSupported(supported);
            }
        } else {
            //Return cached result
            supported = mCachedPlaybackSupportConfig.isHdrSupported();
        }
        return supported;
    }

    @Override
    @SafeBeforeInitialization
    public boolean isHevcSupported(@Nullable final RendererSchemeType requestedRenderer) {
        final boolean supported;
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            supported = mPlaybackSupportEvaluatorDelegate.isHevcSupported(requestedRenderer);
            if (supported != mCachedPlaybackSupportConfig.isHevcSupported()) {
                mCachedPlaybackSupportConfig.setIsHevcSupported(supported);
            }
        } else {
            //Return cached result
            supported = mCachedPlaybackSupportConfig.isHevcSupported();
        }
        return supported;
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nullable final RendererSchemeType requestedRenderer, @Nonnull final ContentType contentType) {
        //Must always block wait on this call because we have no cache
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mPlaybackSupportEvaluatorDelegate.isMultiKeyDecryptionSupported(requestedRenderer, contentType);
    }

    @Override
    @SafeBeforeInitialization
    public boolean isUhdSupported(@Nullable final RendererSchemeType requestedRenderer) {
        final boolean supported;
        if (mInitializationLatch.isInitialized()) {
            //Delegate with evaluation and cache
            supported = mPlaybackSupportEvaluatorDelegate.isUhdSupported(requestedRenderer);
            if (supported != mCachedPlaybackSupportConfig.isUhdSupported()) {
                mCachedPlaybackSupportConfig.setIsUhdSupported(supported);
            }
        } else {
            //Return cached result
            supported = mCachedPlaybackSupportConfig.isUhdSupported();
        }
        return supported;
    }

    /**
     * If this media system requires initialization.
     * Returns true if the device config holds no cached data.
     */
    public boolean requiresMediaSystemInitialization() {
        // This is true on every start until an initialize() has finished pre-caching. The flag is
        // persistent, so it stays false after that, across restarts.
        return !mCachedPlaybackSupportConfig.hasCachedData();
    }

    /**
     * Class which holds all the cached playback support configs.  Configs are automatically loaded
     * and save on their respective get()/set() calls.
     */
    @VisibleForTesting
    static class CachedPlaybackSupportConfig extends MediaConfigBase {

        /**
         * Singleton instance holder
         */
        private static final class SingletonHolder {
            /**
             * Lazy, once-only creation, in the same holder pattern as the evaluator.
             */
            public static final CachedPlaybackSupportConfig INSTANCE = new CachedPlaybackSupportConfig();
        }

        /**
         * Gets the singleton instance of this {@link CachedPlaybackSupportConfig}
         */
        public static CachedPlaybackSupportConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private CachedPlaybackSupportConfig() { }

        /**
         * Whether playback support data has been cached
         */
        private final ConfigurationValue<Boolean> mHasCachedData = newBooleanConfigValue(
                "isPlaybackSupportCached",
                false,
                ConfigType.PERSISTENT);

        /**
         * Cached {@link PlaybackSupportInfo}
         */
        private final ConfigurationValue<PlaybackSupportInfo> mPlaybackSupportInfo = newEnumConfigValue(
                "playbackSupportInfo_Cache",
                null,
                PlaybackSupportInfo.class,
                ConfigType.PERSISTENT);

        /**
         * All cache values are PERSISTENT and default to false. A device that has never been
         * initialized reports no support until the delegate is consulted.
         */
        private final ConfigurationValue<Boolean> mIsUhdSupported   = newBooleanConfigValue(
                "isUhdSupported_Cache"                  , false, ConfigType.PERSISTENT);
        private final ConfigurationValue<Boolean> mIsHdSupported    = newBooleanConfigValue(
                "isHdSupported_Cache"                   , false, ConfigType.PERSISTENT);
        private final ConfigurationValue<Boolean> mIsHdrSupported   = newBooleanConfigValue(
                "isHdrSupported_Cache"                  , false, ConfigType.PERSISTENT);
        /**
         * The key spelling is part of the persisted data. Renaming it would lose values already
         * stored under the old key.
         */
        private final ConfigurationValue<Boolean> mIsDolbyDigitalPlusSupported   = newBooleanConfigValue(
                "isDolyDigitalPlusSupported_Cache"                   , false, ConfigType.PERSISTENT);
        private final ConfigurationValue<Boolean> mIsDolbyDigitalPlusWithAtmosSupported   = newBooleanConfigValue(
                "isDolyDigitalPlusWithAtmosSupported_Cache"                   , false, ConfigType.PERSISTENT);
        private final ConfigurationValue<Boolean> mIsHevcSupported   = newBooleanConfigValue(
                "isHevcSupported_Cache"                   , false, ConfigType.PERSISTENT);

        /**
         * Lists are persisted as one string joined with ";", so an entry containing ";" would not
         * read back as the same list.
         */
        private final ConfigurationValue<List<String>> mDeviceVideoCodecOverride = newStringListConfigValue(
                "deviceVideoCodecOverride_Cache"        , ""   , ";", ConfigType.PERSISTENT);
        private final ConfigurationValue<List<String>> mDeviceBitrateAdaptationsOverride = newStringListConfigValue(
                "deviceBitrateAdaptationsOverride_Cache", ""   , ";", ConfigType.PERSISTENT);
        /**
         * The default is the single name None, so before any write the formats read back as [None]
         * rather than an empty list.
         */
        private final ConfigurationValue<List<String>> mDeviceSupportedHdrFormats = newStringListConfigValue(
                "deviceSupportedHdrFormats_Cache"       , PlaybackResourceServiceConstants.HdrFormat.None.name(), ";", ConfigType.PERSISTENT);

        public List<String> getDeviceBitrateAdaptationsOverride() {
            return mDeviceBitrateAdaptationsOverride.getValue();
        }

        public List<String> getDeviceVideoCodecOverride() {
            return mDeviceVideoCodecOverride.getValue();
        }

        public PlaybackSupportInfo getPlaybackSupportInfo() {
            return mPlaybackSupportInfo.getValue();
        }

        /**
         * Returns the hdr formats supported by this device.
         */
        public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
            final ImmutableList.Builder<PlaybackResourceServiceConstants.HdrFormat> hdrFormats = ImmutableList.builder();
            for (final String hdrFormat : mDeviceSupportedHdrFormats.getValue()) {
                // Enum.valueOf throws IllegalArgumentException if a stored name no longer matches
                // an HdrFormat constant.
                hdrFormats.add(Enum.valueOf(PlaybackResourceServiceConstants.HdrFormat.class, hdrFormat));
            }
            return hdrFormats.build();
        }

        /**
         * Check if the data has been cached locally
         */
        public boolean hasCachedData() {
            return mHasCachedData.getValue();
        }

        /**
         * Check if Dolby Digital Plus is supported
         */
        public boolean isDolbyDigitalPlusSupported() {
            return mIsDolbyDigitalPlusSupported.getValue();
        }

        /**
         * Check if Dolby Digital Plus (with Atmos support) is supported
         */
        public boolean isDolbyDigitalPlusWithAtmosSupported() {
            return mIsDolbyDigitalPlusWithAtmosSupported.getValue();
        }

        /**
         * Check if HD is supported
         */
        public boolean isHdSupported() {
            return mIsHdSupported.getValue();
        }

        /**
         * Check if HDR is supported
         */
        public boolean isHdrSupported() {
            return mIsHdrSupported.getValue();
        }

        /**
         *  Check if HEVC is supported
         */
        public boolean isHevcSupported() {
            return mIsHevcSupported.getValue();
        }

        /**
         *  Check if UHD is supported
         */
        public boolean isUhdSupported() {
            return mIsUhdSupported.getValue();
        }

        /**
         * Flags that we should consider ourselves to have cached data now.
         */
        public void onCachedData() {
            mHasCachedData.updateValue(true);
        }

        /**
         * Set the device bitrate overrides cached value
         */
        public void setDeviceBitrateAdaptionsOverride(final List<String> value) {
            mDeviceBitrateAdaptationsOverride.updateValue(value);
        }

        /**
         * Set the hdr values cached locally
         */
        public void setDeviceSupportedHdrFormats(final ImmutableList<PlaybackResourceServiceConstants.HdrFormat> deviceHdrFormats) {
            // Only the names are stored; getSupportedHdrFormats() turns them back into constants
            // with Enum.valueOf.
            final List<String> hdrStringList = Lists.newArrayList();
            for (final PlaybackResourceServiceConstants.HdrFormat format : deviceHdrFormats) {
                hdrStringList.add(format.name());
            }
            mDeviceSupportedHdrFormats.updateValue(hdrStringList);
        }

        /**
         * Set the device video codec override cached value
         */
        public void setDeviceVideoCodecOverride(final List<String> value) {
            mDeviceVideoCodecOverride.updateValue(value);
        }

        /**
         * Sets if Dolby Digital Plus is supported
         */
        public void setIsDolbyDigitalPlusSupported(final boolean isDolbyDigitalPlusSupported) {
            mIsDolbyDigitalPlusSupported.updateValue(isDolbyDigitalPlusSupported);
        }

        /**
         * Sets if Dolby Digital Plus (with Atmos support) is supported
         */
        public void setIsDolbyDigitalPlusWithAtmosSupported(final boolean isDolbyDigitalPlusWithAtmosSupported) {
            mIsDolbyDigitalPlusWithAtmosSupported.updateValue(isDolbyDigitalPlusWithAtmosSupported);
        }

        /**
         * Sets if HD is supported
         */
        public void setIsHdSupported(final boolean isHdSupported) {
            mIsHdSupported.updateValue(isHdSupported);
        }

        /**
         * Sets if HDR is supported
         */
        public void setIsHdrSupported(final boolean isHdrSupported) {
            mIsHdrSupported.updateValue(isHdrSupported);
        }

        /**
         * Sets if HEVC is supported
         */
        public void setIsHevcSupported(final boolean isHevcSupported) {
            mIsHevcSupported.updateValue(isHevcSupported);
        }

        /**
         * Sets if UHD is supported
         */
        public void setIsUhdSupported(final boolean isUhdSupported) {
            mIsUhdSupported.updateValue(isUhdSupported);
        }

        /**
         * Set the cached PlaybackSupportInfo
         */
        public void setPlaybackSupportInfo(final PlaybackSupportInfo playbackSupportInfo) {
            mPlaybackSupportInfo.updateValue(playbackSupportInfo);
        }
    }
}
