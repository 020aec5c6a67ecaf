package com.amazon.avod.pmet;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This is a configuration class for Playback PMET reporting.
 */
public class PlaybackPmetReportingConfig extends MediaConfigBase {

    /**
     * Default for the CDN pivot whitelist, joined with commas so it can be the string default of a
     * comma-separated set value. An entry containing a comma would be split into two entries.
     */
    private static final ImmutableSet<String> PMET_CDN_PIVOTS_WHITELIST = ImmutableSet.of(
            "Cloudfront", "Akamai", "Limelight", "Level3");

    /**
     * Default for the origin pivot whitelist, joined the same way as the CDN defaults. The listing
     * order does not matter once the value is read back as a set.
     */
    private static final ImmutableSet<String> PMET_ORIGIN_PIVOTS_WHITELIST = ImmutableSet.of(
            "IAD_US_IAD_1",
            "IAD_US_IAD_2",
            "PDX_US_IAD_1",
            "PDX_US_IAD_2",
            "IAD_ROW_IAD_1",
            "IAD_ROW_IAD_2",
            "DUB_ROW_IAD_1",
            "DUB_ROW_IAD_2",
            "MIDAS_IAD_IAD_1",
            "MIDAS_IAD_IAD_2",
            "MIDAS_PDX_PDX_1",
            "MIDAS_PDX_PDX_2",
            "MIDAS_DUB_PDX_1",
            "MIDAS_DUB_PDX_2",
            "MIDAS_FRA_IAD_2",
            "MIDAS_FRA_IAD_1",
            "MIDAS_NRT_IAD_1",
            "MIDAS_NRT_IAD_2",
            "OTTB_IAD_1",
            "OTTB_IAD_2");

    /**
     * This flag is OR-ed with the weblab check, so reporting can be on even while this is false.
     */
    private final ConfigurationValue<Boolean> mIsBufferingEventPmetReportingEnabled =
            newBooleanConfigValue("playback_isBufferingEventPmetReportingEnabled", false);
    /**
     * Gate for the weblab lookup. When false, the weblab never enables anything, and only the
     * direct flags below decide.
     */
    private final ConfigurationValue<Boolean> mIsPlaybackSessionsPmetReportingWeblabEnabled =
            newBooleanConfigValue("playback_isPlaybackSessionsPmetReportingWeblabEnabled", true);
    /**
     * This flag is OR-ed with the weblab check, like the buffering flag.
     */
    private final ConfigurationValue<Boolean> mIsPlaybackSessionsPmetReportingEnabled =
            newBooleanConfigValue("playback_isPlaybackSessionsPmetReportingEnabled", false);
    /**
     * Value is in minutes, default 5. Zero or negative configured values are returned unchanged by
     * the getter.
     */
    private final ConfigurationValue<Integer> mPlaybackSessionsReportingEventDefaultInterval =
            newIntConfigValue("playbackSessionsReportingEventDefaultIntervalMins", 5);
    private final ConfigurationValue<Boolean> mIsPlaybackSessionsPmetReportingHighPriority =
            newBooleanConfigValue("playback_isPlaybackSessionsPmetReportingHighPriority", false);
    private final ConfigurationValue<Boolean> mIsPmetReportingCdnOriginPivotsEnabled =
            newBooleanConfigValue("playback_isPmetReportingCdnOriginPivotsEnabled", true);
    /**
     * Comma is the separator for both the default and any configured value.
     */
    private final ConfigurationValue<Set<String>> mPmetCdnPivotsWhitelist =
            newStringSetConfigValue("playback_pmetCdnPivotsWhitelist",
                    Joiner.on(",").join(PMET_CDN_PIVOTS_WHITELIST),
                    ",");
    private final ConfigurationValue<Set<String>> mPmetOriginPivotsWhitelist =
            newStringSetConfigValue("playback_pmetOriginPivotsWhitelist",
                    Joiner.on(",").join(PMET_ORIGIN_PIVOTS_WHITELIST),
                    ",");
    private final ConfigurationValue<Boolean> mIsFragmentDownloadPmetReportingEnabled =
            newBooleanConfigValue("playback_isFragmentDownloadPmetReportingEnabled", true);
    private final ConfigurationValue<Boolean> mIsManifestDownloadPmetReportingEnabled =
            newBooleanConfigValue("playback_isManifestDownloadPmetReportingEnabled", true);
    private final ConfigurationValue<Boolean> mIsFragmentQualityPmetReportingEnabled =
            newBooleanConfigValue("playback_isFragmentQualityPmetReportingEnabled", true);
    private final ConfigurationValue<Boolean> mIsPmetReportingCoreMetricsTitleIdPivotEnabled =
            newBooleanConfigValue("playback_isPmetReportingCoreMetricsTitleIdPivotEnabled", true);
    private final ConfigurationValue<Boolean> mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled =
            newBooleanConfigValue("playback_isPmetReportingSecondaryMetricsTitleIdPivotEnabled", false);
    /**
     * Unlike the CDN and origin whitelists, no built-in entries are listed. Entries come only from
     * the configured value.
     */
    private final ConfigurationValue<Set<String>> mPmetTitleIdPivotsWhitelist =
            newStringSetConfigValue("playback_pmetTitleIdPivotsWhitelist", "", ",");

    /**
     * Private so the only instance is the one created by SingletonHolder.
     */
    private PlaybackPmetReportingConfig() {
    }

    /**
     * @return the singleton instance of this PlaybackPmetReportingConfig
     */
    public static PlaybackPmetReportingConfig getInstance() {
        // The holder class is initialized on first call, so the instance is created lazily and
        // only once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Checks if the PMET reporting is enabled via weblab.
     * @return true if weblab is enabled and the treatment is not the control treatment C
     */
    private boolean isPlaybackSessionsPmetReportingEnabledViaWeblab() {
        // Stays false when the gate is off or the weblab is absent, so this path never enables
        // reporting by default.
        boolean isWeblabEnabled = false;
        if (mIsPlaybackSessionsPmetReportingWeblabEnabled.getValue()) {
            // The weblab is looked up again on every call. A null result means it is not
            // registered and is treated as disabled.
            final MobileWeblab mediaFrameworkWeblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_240262");
            // Any treatment other than C counts as enabled, not just one specific treatment.
            isWeblabEnabled = (mediaFrameworkWeblab != null) && (mediaFrameworkWeblab.getCurrentTreatment() != WeblabTreatment.C);
        }
        return isWeblabEnabled;
    }

    /**
     * @return the time interval used between playback session reporting events in minutes
     */
    public int getPlaybackSessionsReportingEventDefaultIntervalMins() {
        // Unboxed from the Integer config value.
        return mPlaybackSessionsReportingEventDefaultInterval.getValue();
    }

    /**
     * @return a whitelist of CDN pivots used for PMET reporting
     */
    @Nonnull
    public Set<String> getPmetCdnPivotsWhitelist() {
        return mPmetCdnPivotsWhitelist.getValue();
    }

    /**
     * @return a whitelist of origin pivots used for PMET reporting
     */
    @Nonnull
    public Set<String> getPmetOriginPivotsWhitelist() {
        return mPmetOriginPivotsWhitelist.getValue();
    }

    /**
     * @return a whitelist of title ID pivots used for PMET reporting
     */
    @Nonnull
    public Set<String> getPmetTitleIdPivotsWhitelist() {
        return mPmetTitleIdPivotsWhitelist.getValue();
    }

    /**
     * Checks if data bucketed by buffering events shall be reported via PMET.
     * @return true if buffering events PMET reporting is enabled
     */
    public boolean isBufferingEventPmetReportingEnabled() {
        // The same weblab also drives isPlaybackSessionsPmetReportingEnabled, so enabling it turns
        // on both kinds of reporting together.
        return mIsBufferingEventPmetReportingEnabled.getValue() || isPlaybackSessionsPmetReportingEnabledViaWeblab();
    }

    /**
     * Checks if data about download of fragments shall be reported via PMET.
     * @return true if fragment download PMET reporting is enabled
     */
    public boolean isFragmentDownloadPmetReportingEnabled() {
        return mIsFragmentDownloadPmetReportingEnabled.getValue();
    }

    /**
     * Checks if data about quality of fragments shall be reported via PMET.
     * @return true if fragment quality PMET reporting is enabled
     */
    public boolean isFragmentQualityPmetReportingEnabled() {
        return mIsFragmentQualityPmetReportingEnabled.getValue();
    }

    /**
     * Checks if data about download of manifests shall be reported via PMET.
     * @return true if manifest download PMET reporting is enabled
     */
    public boolean isManifestDownloadPmetReportingEnabled() {
        return mIsManifestDownloadPmetReportingEnabled.getValue();
    }

    /**
     * Checks if data bucketed by playback session shall be reported via PMET.
     * @return true if playback sessions PMET reporting is enabled
     */
    public boolean isPlaybackSessionsPmetReportingEnabled() {
        // Either the direct flag or the shared weblab is enough. Turning the flag off does not
        // disable reporting while the weblab is active.
        return mIsPlaybackSessionsPmetReportingEnabled.getValue() || isPlaybackSessionsPmetReportingEnabledViaWeblab();
    }

    /**
     * Checks if data bucketed by playback session shall be reported via high priority PMET reporting.
     * @return true if high priority playback sessions PMET reporting is enabled
     */
    public boolean isPlaybackSessionsPmetReportingHighPriority() {
        return mIsPlaybackSessionsPmetReportingHighPriority.getValue();
    }

    /**
     * Checks if the additional pivots of CDN and Origin for content download metrics shall be enabled.
     * @return true if CDN and origin pivots are enabled
     */
    public boolean isPmetReportingCdnOriginPivotsEnabled() {
        return mIsPmetReportingCdnOriginPivotsEnabled.getValue();
    }

    /**
     * @return true if the Title ID pivot for the Core Playback Metrics is enabled
     */
    public boolean isPmetReportingCoreMetricsTitleIdPivotEnabled() {
        return mIsPmetReportingCoreMetricsTitleIdPivotEnabled.getValue();
    }

    /**
     * @return true if the Title ID pivot for the Secondary Playback Metrics is enabled
     */
    public boolean isPmetReportingSecondaryMetricsTitleIdPivotEnabled() {
        return mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled.getValue();
    }

    /**
     * Holder idiom: the JVM's class initialization makes creating INSTANCE thread-safe without
     * explicit locking.
     */
    private static class SingletonHolder {
        private static final PlaybackPmetReportingConfig INSTANCE = new PlaybackPmetReportingConfig();
    }
}
