/*
 * Holds the manifest capture, upload, local save and replay settings in one shared INSTANCE. Each
 * setting is a configuration value created with a key and a default in the field initializers, and
 * most getters just call getValue on one field. A few methods combine values with the beta build
 * state and client weblab treatments. getKinesisEnabledViaBetaOrWeblab and
 * uploadAllManifestsEnabledViaBetaOrWeblab take the BetaConfig to use, while
 * isContinuousUploadEnabled and isExceptionUploadEnabled read BetaConfig.getInstance() and weigh
 * which kinds of content are playing. ManifestUploaderFactory reads the upload switches here, and
 * PostManifestAcquirer reads the replay input folder.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import amazon.android.config.ConfigurationValue;

import android.os.Environment;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Configurations that relate to manifest capture and upload.
 */
public class ManifestCapturerConfig extends MediaConfigBase {

    /**
     * Provides access to all {@link ManifestCapturerConfig} values.
     */
    public static final ManifestCapturerConfig INSTANCE = new ManifestCapturerConfig();

    /**
     * Defaults to 2 and is read through getMaxHistoricalManifestsToUpload.
     */
    private final ConfigurationValue<Integer> mMaxHistorialManifestsToUpload = newIntConfigValue("manifest_maxHistorialUploads", 2);
    private final ConfigurationValue<Boolean> mIsManifestCaptureEnabled = newBooleanConfigValue("manifest_isCaptureEnabled_3", true);
    private final ConfigurationValue<Boolean> mIsCrashboardsUploadEnabled = newBooleanConfigValue("manifest_isCrashboardsUploadEnabled_2", false);
    private final ConfigurationValue<Boolean> mIsKinesisUploadEnabled = newBooleanConfigValue("manifest_isKinesisUploadEnabled", true);
    /**
     * Defaults to 270 seconds, which is 270000 in the millisecond unit passed alongside it.
     */
    private final TimeConfigurationValue mManifestCaptureTimeWindow = newTimeConfigurationValue("manifest_captureTimeWindowMillis", TimeSpan.fromSeconds(270.0), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mIsExternalStorageDownloadEnabled = newBooleanConfigValue("manifest_isExternalStorageDownloadEnabled", true);
    /**
     * Within this class it matters only together with a beta build, in
     * uploadAllManifestsEnabledViaBetaOrWeblab.
     */
    private final ConfigurationValue<Boolean> mUploadAllBetaManifests = newBooleanConfigValue("manifest_uploadAllBetaManifests_2", true);

    /**
     * The default is built from the external storage root when this object is constructed, which
     * happens once during class initialization because the static INSTANCE field creates it.
     * Unlike the replay folder below, this path ends with a slash.
     */
    private final ConfigurationValue<String> mExternalStorageDownloadPath = newStringConfigValue(
            "manifests_externalStorageDownloadPath",
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/com.amazon.avod/saved_manifests/"
    );
    private final ConfigurationValue<String> mFirehoseManifestsDatastreamName = newStringConfigValue("manifest_firehoseManifestsDatastreamName", "postmanifest-manifests-west-2");
    private final ConfigurationValue<String> mFirehoseLogsDatastreamName = newStringConfigValue("manifest_firehoseLogsDatastreamName", "postmanifest-logs");
    private final ConfigurationValue<Boolean> mPostManifestReplayEnabled = newBooleanConfigValue("manifest_manifestReplayEnabled", false);
    /**
     * Folder that PostManifestAcquirer lists for replay; each file in it must be named by a
     * millisecond timestamp.
     */
    private final ConfigurationValue<String> mPostManifestInputFolder = newStringConfigValue("manifest_postManifestInputFolder",
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/com.amazon.avod/postmanifest");
    private final ConfigurationValue<Boolean> mKinesisServiceEnabled = newBooleanConfigValue("manifest_KinesisServiceEnabled", true);
    /**
     * Defaults to true, so Kinesis stays limited to beta builds unless the weblab checked in
     * getKinesisEnabledViaBetaOrWeblab lets it through.
     */
    private final ConfigurationValue<Boolean> mKinesisServiceLimitToBeta = newBooleanConfigValue("manifest_KinesisServiceLimitToBeta_3", true);
    private final ConfigurationValue<String> mKinesisAccessKey = newStringConfigValue("manifest_KinesisServiceAccessKey", "");
    private final ConfigurationValue<String> mKinesisAccessSecret = newStringConfigValue("manifest_KinesisServiceAccessSecret", "");
    /**
     * The default limit is 100 * 1024 = 102400 bytes per record.
     */
    private final ConfigurationValue<Integer> mMaxBytesPerKinesisRecord = newIntConfigValue("manifest_MaxBytesPerKinesisRecord", 100 * 1024);
    /**
     * The six per-content-type flags from here down feed isContinuousUploadEnabled and
     * isExceptionUploadEnabled on non-beta builds. By default, continuous upload is on only for
     * DAI, while exception upload is on for all three types.
     */
    private final ConfigurationValue<Boolean> mContinuousUploadEnabledForDAI = newBooleanConfigValue("manifest_ContinuousUploadEnabledForDAI", true);
    private final ConfigurationValue<Boolean> mExceptionUploadEnabledForDAI = newBooleanConfigValue("manifest_ExceptionUploadEnabledForDAI", true);
    private final ConfigurationValue<Boolean> mContinuousUploadEnabledForMultiPeriod =
            newBooleanConfigValue("manifest_ContinuousUploadEnabledForMultiPeriod", false);
    private final ConfigurationValue<Boolean> mExceptionUploadEnabledForMultiPeriod = newBooleanConfigValue("manifest_ExceptionUploadEnabledForMultiPeriod", true);

    private final ConfigurationValue<Boolean> mContinuousUploadEnabledForLiveLinear = newBooleanConfigValue("manifest_ContinuousUploadEnabledForLiveLinear", false);
    private final ConfigurationValue<Boolean> mExceptionUploadEnabledForLiveLinear = newBooleanConfigValue("manifest_ExceptionUploadEnabledForLiveLinear", true);
    /**
     * Defaults to 60 seconds.
     */
    private final TimeConfigurationValue mKinesisPostTimeWindow = newTimeConfigurationValue("manifest_KinesisPostTimeWindowMillis", TimeSpan.fromSeconds(60.0), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mIsUploadManifestsWhenBufferAndFatalEnabled = newBooleanConfigValue(
                                                                                     "manifest_isUploadManifestsWhenBufferAndFatalEnabled", false);

    /**
     * Private, so code outside this class reaches the values through INSTANCE.
     */
    private ManifestCapturerConfig() { }

    public boolean getContinuousUploadEnabledForDAI() {
        return mContinuousUploadEnabledForDAI.getValue();
    }
    public boolean getContinuousUploadEnabledForLiveLinear() {
        return mContinuousUploadEnabledForLiveLinear.getValue();
    }
    public boolean getContinuousUploadEnabledForMultiPeriod() {
        return mContinuousUploadEnabledForMultiPeriod.getValue();
    }
    public boolean getExceptionUploadEnabledForDAI() {
        return mExceptionUploadEnabledForDAI.getValue();
    }
    public boolean getExceptionUploadEnabledForLiveLinear() {
        return mExceptionUploadEnabledForLiveLinear.getValue();
    }
    public boolean getExceptionUploadEnabledForMultiPeriod() {
        return mExceptionUploadEnabledForMultiPeriod.getValue();
    }
    public String getExternalStorageDownloadPath() {
        return mExternalStorageDownloadPath.getValue();
    }
    public String getFirehoseLogsDatastreamName() {
        return mFirehoseLogsDatastreamName.getValue();
    }
    public String getFirehoseManifestsDatastreamName() {
        return mFirehoseManifestsDatastreamName.getValue();
    }
    public String getKinesisAccessKey() {
        return mKinesisAccessKey.getValue();
    }
    public String getKinesisAccessSecret() {
        return mKinesisAccessSecret.getValue();
    }
    /**
     * Returns true when the beta limit is off or the given build is beta, or when the client
     * weblab exists and its treatment is anything but C; a missing weblab leaves only the beta
     * rule. Unlike uploadAllManifestsEnabledViaBetaOrWeblab, this reads the treatment without
     * calling trigger. Example: with the limit on and a non-beta build, treatment C gives false,
     * while the same build with treatment T1 gives true.
     */
    public boolean getKinesisEnabledViaBetaOrWeblab(@Nonnull final BetaConfig betaConfig) {
        final boolean allowedForBeta = !getKinesisServiceLimitToBeta() || betaConfig.isBeta();
        final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_232514");

        boolean allowedPerConfig = allowedForBeta;
        if (null != weblab) {
            allowedPerConfig = allowedPerConfig || weblab.getCurrentTreatment() != WeblabTreatment.C;
        }

        return allowedPerConfig;
    }
    public TimeSpan getKinesisPostTimeWindow() {
        return mKinesisPostTimeWindow.getValue();
    }
    public boolean getKinesisServiceEnabled() {
        return mKinesisServiceEnabled.getValue();
    }
    public boolean getKinesisServiceLimitToBeta() {
        return mKinesisServiceLimitToBeta.getValue();
    }
    public TimeSpan getManifestCaptureTimeWindow() {
        return mManifestCaptureTimeWindow.getValue();
    }
    public boolean getManifestReplayEnabled() {
        return mPostManifestReplayEnabled.getValue();
    }
    public int getMaxBytesPerKinesisRecord() {
        return mMaxBytesPerKinesisRecord.getValue();
    }
    public int getMaxHistoricalManifestsToUpload() {
        return mMaxHistorialManifestsToUpload.getValue();
    }
    public String getPostManifestInputFolder() {
        return mPostManifestInputFolder.getValue();
    }

    /**
     * Beta builds always get true. Otherwise the result is true when at least one content type is
     * both being played and enabled by its flag. Each noUpload value is true when its type cannot
     * justify an upload, and the result is the negation of all three agreeing.
     */
    public boolean isContinuousUploadEnabled(final boolean isPlayingLiveLinear, final boolean isPlayingMultiPeriod,
        final boolean isPlayingDAI) {
        if (!BetaConfig.getInstance().isBeta()) {
            final boolean noUploadForLiveLinear =
                !(getContinuousUploadEnabledForLiveLinear() && isPlayingLiveLinear);
            final boolean noUploadForMultiPeriod =
                !(getContinuousUploadEnabledForMultiPeriod() && isPlayingMultiPeriod);
            final boolean noUploadForDAI =
                !(getContinuousUploadEnabledForDAI() && isPlayingDAI);
            // Example with the defaults (only DAI enabled): playing DAI makes noUploadForDAI
            // false, so the result is true. Playing only live linear leaves all three true, so the
            // result is false.
            return !(noUploadForLiveLinear && noUploadForMultiPeriod && noUploadForDAI);
        }
        return true;
    }

    public boolean isCrashboardsUploadEnabled() {
        return mIsCrashboardsUploadEnabled.getValue();
    }

    /**
     * Same shape as isContinuousUploadEnabled but with the exception flags. Because all three
     * default to true, a non-beta build returns false by default only when none of the three types
     * is playing.
     */
    public boolean isExceptionUploadEnabled(final boolean isPlayingLiveLinear, final boolean isPlayingMultiPeriod,
        final boolean isPlayingDAI) {
        if (!BetaConfig.getInstance().isBeta()) {
            final boolean noUploadForLiveLinear =
                !(getExceptionUploadEnabledForLiveLinear() && isPlayingLiveLinear);
            final boolean noUploadForMultiPeriod =
                !(getExceptionUploadEnabledForMultiPeriod() && isPlayingMultiPeriod);
            final boolean noUploadForDAI =
                !(getExceptionUploadEnabledForDAI() && isPlayingDAI);
            return !(noUploadForLiveLinear && noUploadForMultiPeriod && noUploadForDAI);
        }
        return true;
    }

    public boolean isExternalStorageDownloadEnabled() {
        return mIsExternalStorageDownloadEnabled.getValue();
    }

    public boolean isKinesisUploadEnabled() {
        return mIsKinesisUploadEnabled.getValue();
    }

    public boolean isManifestCaptureEnabled() {
        return mIsManifestCaptureEnabled.getValue();
    }

    /**
     * Treatment T1 of the client weblab forces true and logs it. Any other treatment falls back to
     * the config flag, which is read once for the log and again for the result.
     */
    public boolean isUploadManifestsWhenBufferAndFatalEnabled() {
        final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_243004");
        if (WeblabTreatment.T1.equals(weblab.getCurrentTreatment())) {
            DLog.logf("Buffering and fatal based PostManifest enabled by weblab %s", "AIVPLAYERS_243004");
            return true;
        } else {
            DLog.logf("Buffering and fatal based PostManifest %s by config", isUploadManifestsWhenBufferAndFatalEnabledViaConfig() ? "enabled" : "disabled");
            return isUploadManifestsWhenBufferAndFatalEnabledViaConfig();
        }
    }

    public boolean isUploadManifestsWhenBufferAndFatalEnabledViaConfig() {
        return mIsUploadManifestsWhenBufferAndFatalEnabled.getValue();
    }

    public boolean uploadAllBetaManifests() { return mUploadAllBetaManifests.getValue(); }

    /**
     * Requires a beta build with uploadAllBetaManifests on, or a weblab whose treatment is not C.
     * trigger is called whenever the weblab exists, even when the beta check has already decided
     * the result.
     */
    public boolean uploadAllManifestsEnabledViaBetaOrWeblab(@Nonnull final BetaConfig betaConfig) {
        boolean allowedPerConfig = betaConfig.isBeta() && uploadAllBetaManifests();

        final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_232514");
        if (null != weblab) {
            weblab.trigger();
            allowedPerConfig = allowedPerConfig || weblab.getCurrentTreatment() != WeblabTreatment.C;
        }

        return allowedPerConfig;
    }
}
