package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

/**
 *
 * configurations for media codec playback.
 *
 */
public class MediaCodecInternalConfig extends ConfigBase {

    /**
     * This enum describes the analysis status of video codec capabilities.
     */
    enum CodecSupport {

        /**
         * Initial state. Codec should be analyzed for tunneled playback support.
         */
        UNINITIALIZED(true, false),
        
        /**
         * Tunneled playback unsupported. Analysis complete
         */
        ANALYZED_FALSE(false, false),
        
        /**
         * Tunneled playback supported. Analysis complete
         */
        ANALYZED_TRUE(false, true);
        
        private final boolean mShouldAnalyzeDeviceSupport;
        private final boolean mIsTunneledPlaybackSupported;
        
        /**
         * UNINITIALIZED is the only state that asks for analysis. The two ANALYZED states differ
         * only in the support flag.
         */
        CodecSupport(final boolean shouldAnalyzeDeviceSupport,
                final boolean isTunneledPlaybackSupported) {
            mShouldAnalyzeDeviceSupport = shouldAnalyzeDeviceSupport;
            mIsTunneledPlaybackSupported = isTunneledPlaybackSupported;
            
        }
        
        public boolean isTunneledPlaybackSupported() {
            return mIsTunneledPlaybackSupported;
        }

        public boolean shouldAnalyzeDeviceSupport() {
            return mShouldAnalyzeDeviceSupport;
        }
    }
    
    private static final String ELEMENT_SPLITTER = ",";
    
    private static final String KEY_VALUE_SPLITTER = ":";

    /**
     * Stored as "codec:STATE" pairs joined by commas. The default is
     * "video/avc:UNINITIALIZED,video/hevc:UNINITIALIZED", so both codecs start out due for
     * analysis. Each value must be an exact CodecSupport constant name, because it is parsed back
     * with valueOf.
     */
    private ConfigurationValue<Map<String, String>> mDeviceTunneledPlaybackSupport =
            newStringMapConfigValue("playback_deviceTunneledPlaybackSupport",
                    "video/avc" + KEY_VALUE_SPLITTER + CodecSupport.UNINITIALIZED.name()
                            + ELEMENT_SPLITTER + "video/hevc" + KEY_VALUE_SPLITTER
                            + CodecSupport.UNINITIALIZED.name(),
                    ELEMENT_SPLITTER,
                    KEY_VALUE_SPLITTER,
                    ConfigType.INTERNAL);
    
    /** 
     * The largest acceptable minimum compression ratio for AVC videos.
     */
    private ConfigurationValue<Integer> mMinCompressionRatioAVC =
            newIntConfigValue("playback_minCompressionRatioAVC", 2, ConfigType.SERVER);

    /** 
     * The largest acceptable minimum compression ratio for HEVC videos.
     */
    private ConfigurationValue<Integer> mMinCompressionRatioHEVC =
            newIntConfigValue("playback_minCompressionRatioHEVC", 4, ConfigType.SERVER);
    
    /**
     * Private constructor to be used by the static SingletonHolder class
     */
    private MediaCodecInternalConfig() {
        super("com.amazon.avod.media.playback.support");
    }
    
    /**
     * This is the accessor for obtaining an instance of MediaCodecInternalConfig.
     * this method should always be used rather than the constructor
     * @return the singleton instance of this class
     */
    public static MediaCodecInternalConfig getInstance() {
        final MediaCodecInternalConfig instance = SingletonHolder.INSTANCE;
        return instance;
    }

    
    /**
     * Method to have a mapping of codec name and its tunneled playback support status.
     * 
     * @return a map of codec name and its playback support level, or null if the configured value is invalid
     */
    @Nullable
    private Map<String, CodecSupport> getCodecTunneledPlaybackMapping() {
        // The mapping is read and parsed again from configuration on every call. Nothing is cached
        // in this class.
        final ImmutableMap<String, String> rawMapping = 
            ImmutableMap.copyOf(mDeviceTunneledPlaybackSupport.getValue());
        Map<String, CodecSupport> tunneledPlaybackMapping = null;
        try {
            tunneledPlaybackMapping = Maps.newHashMap();
            for (final Map.Entry<String, String> entry : rawMapping.entrySet()) {
                // valueOf is case-sensitive and throws IllegalArgumentException for any unknown
                // name, such as "analyzed_true". A single bad entry discards the whole mapping.
                tunneledPlaybackMapping.put(entry.getKey(), CodecSupport.valueOf(entry.getValue()));
            }
        } catch (final IllegalArgumentException e) {
            DLog.exceptionf(e, "invalid value for config key: playback_deviceTunneledPlaybackSupport");
            // A bad value gives null, never a partial map. Callers treat null as "not supported,
            // don't analyze".
            tunneledPlaybackMapping = null;
        }
        return tunneledPlaybackMapping;
    }
    
    /**
     * Writes each entry back as its constant name. A null argument stores an empty mapping, which
     * clears the state of every codec.
     */
    private void updateCodecTunneledPlaybackMapping(
            @Nullable final Map<String, CodecSupport> codecSupportSettings) {
        final ImmutableMap.Builder<String, String> rawMapping =
                new ImmutableMap.Builder<String, String>();
        if (codecSupportSettings != null) {
            for (final Map.Entry<String, CodecSupport> entry : codecSupportSettings.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    rawMapping.put(entry.getKey(), entry.getValue().name());
                }
            }
        }
        mDeviceTunneledPlaybackSupport.updateValue(rawMapping.build());
    }

    /**
     * Returns the configured max cutoff of the minimum compression ratio for AVC video.
     * @return the configured max cutoff of the minimum compression ratio for AVC video.
     */
    public int getMinCompressionRatioAVC() {
        return mMinCompressionRatioAVC.getValue();
    }

    /**
     * Returns the configured max cutoff of the minimum compression ratio for HEVC video.
     * @return the configured max cutoff of the minimum compression ratio for HEVC video.
     */
    public int getMinCompressionRatioHEVC() {
        return mMinCompressionRatioHEVC.getValue();
    }

    
    /**
     * Returns tunneled playback support information for the passed codec.
     * 
     * @param codecName Name of the codec for which the tunneled playback support information is required.
     * @return true if tunneled playback is supported, otherwise, false
     */
    boolean isTunneledPlaybackSupported(@Nullable final String codecName) {
        final Map<String, CodecSupport> tunneledPlaybackMapping =
                getCodecTunneledPlaybackMapping();
        // Returns false for a codec missing from the mapping, for a null name (ImmutableMap holds
        // no null keys) and for an unparseable mapping.
        return tunneledPlaybackMapping != null
                && tunneledPlaybackMapping.containsKey(codecName) ?
                tunneledPlaybackMapping.get(codecName).isTunneledPlaybackSupported()
                : false;
    }
    
    
    /**
	 * Returns whether codec capability should be analyzed for tunneled playback support.
	 * 
	 * @param codecName Name of the codec which needs to be checked for analysis. 
	 * @return true if the passed codec should be analyzed for tunneled playback support otherwise false.
	 */
    boolean shouldAnalyzeDeviceSupport(@Nullable final String codecName) {
        final Map<String, CodecSupport> tunneledPlaybackMapping =
                getCodecTunneledPlaybackMapping();
        // Only codecs stored as UNINITIALIZED return true. A codec not listed is never analyzed.
        return tunneledPlaybackMapping != null && 
                tunneledPlaybackMapping.containsKey(codecName) ?
                tunneledPlaybackMapping.get(codecName).shouldAnalyzeDeviceSupport()
                : false;
                
    }

    /**
     * Update the passed codec tunneled playback support.
     * @param codecName Codec name which is required to be updated.
     * @param codecSupport Updated codec tunneled playback support value.
     */
    void updateCodecTunnelPlaybackSupport(
            @Nullable final String codecName, @Nullable final CodecSupport codecSupport) {
        final Map<String, CodecSupport> tunneledPlaybackMapping =
                getCodecTunneledPlaybackMapping();
        // Read-modify-write that keeps the entries of other codecs. If the stored value can't be
        // parsed, the put is skipped and the next step resets the stored mapping to empty.
        if (tunneledPlaybackMapping != null) {
            tunneledPlaybackMapping.put(codecName, codecSupport);
        }
        updateCodecTunneledPlaybackMapping(tunneledPlaybackMapping);
    }
    

    /**
     * Holder class for this MediaCodecInternalConfig
     */
    private static final class SingletonHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialization runs that construction exactly once across threads.
         */
        private static final MediaCodecInternalConfig INSTANCE =
                new MediaCodecInternalConfig();
    }

}
