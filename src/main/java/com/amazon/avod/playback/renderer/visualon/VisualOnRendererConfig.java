package com.amazon.avod.playback.renderer.visualon;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * VisualOn renderer specific configurations.
 */
public class VisualOnRendererConfig extends MediaConfigBase {
    /**
     * Defaults used when no configured value overrides them. The report interval is in seconds.
     * The four thresholds below are in milliseconds and reach the native analytics filter
     * unchanged.
     */
    private static final int DEFAULT_REPORT_TIME_INTERVAL = 1; //in second
    private static final int DEFAULT_SOURCE_THRESHOLD = 40; //in ms
    private static final int DEFAULT_DECODE_THRESHOLD = 60; //in ms
    private static final int DEFAULT_RENDER_THRESHOLD = 60; //in ms
    private static final int DEFAULT_JITTER_THRESHOLD = 100; //in ms
    /**
     * Default number of decoded samples the native decoder is asked to buffer. It is passed
     * straight through configureRenderer.
     */
    private static final int DEFAULT_DECODED_SAMPLE_BUFFER_SIZE = 13;

    /**
     * The only instance of this class which should be used.
     */
    public static final VisualOnRendererConfig INSTANCE = new VisualOnRendererConfig();

    /**
     * The configuration defining the interval between performance reports.
     */
    private final ConfigurationValue<Integer> mReportTimeInSeconds =
            newIntConfigValue("renderer_visualOnReportTimeInSeconds", DEFAULT_REPORT_TIME_INTERVAL);
    /**
     * The configuration defining the source time threshold.
     */
    private final ConfigurationValue<Integer> mSourceTimeThresholdInMillis =
            newIntConfigValue("renderer_visualOnSourceTimeThresholdInMillis", DEFAULT_SOURCE_THRESHOLD);
    /**
     * The configuration defining the decode time threshold.
     */
    private final ConfigurationValue<Integer> mDecodeTimeThresholdInMillis =
            newIntConfigValue("renderer_visualOnDecodeTimeThresholdInMillis", DEFAULT_DECODE_THRESHOLD);
    /**
     * The configuration defining the render time threshold.
     */
    private final ConfigurationValue<Integer> mRenderTimeThresholdInMillis =
            newIntConfigValue("renderer_visualOnRenderTimeThresholdInMillis", DEFAULT_RENDER_THRESHOLD);
    /**
     * The configuration defining the jitter time threshold.
     */
    private final ConfigurationValue<Integer> mJitterTimeThresholdInMillis =
            newIntConfigValue("renderer_visualOnJitterTimeThresholdInMillis", DEFAULT_JITTER_THRESHOLD);
    /**
     * The configuration defining the size of the decoded samples buffer.
     */
    private final ConfigurationValue<Integer> mDecodedSampleBufferSize =
            newIntConfigValue("renderer_decodedSampleBufferSize", DEFAULT_DECODED_SAMPLE_BUFFER_SIZE);
    /**
     * The configuration defining whether CPU load reporting is enabled.
     */
    private final ConfigurationValue<Boolean> mEnableCpuLoad =
            newBooleanConfigValue("renderer_visualOnEnableCpuLoad", true);
    /**
     * The configuration defining whether metrics logging is enabled.
     */
    private final ConfigurationValue<Boolean> mEnableMetricsLogging =
            newBooleanConfigValue("renderer_visualOnEnableMetricsLogging", false);
    /**
     * The configuration defining whether video decoder should be configured to run on higher priority
     * thread.
     */
    private final ConfigurationValue<Boolean> mEnableRunningAtHigherPriority =
            newBooleanConfigValue("renderer_visualOnEnableRunningAtHigherPriority", true);
    /**
     * The configuration defining if decoder should render YUV frame buffers.
     */
    private final ConfigurationValue<Boolean> mRenderingModeYuv =
            newBooleanConfigValue("renderer_visualOnRenderingModeEnableYuv", false);

    /**
     * The configuration defining if decoder should render YUV frame buffers on arm64 android L.
     */
    private final ConfigurationValue<Boolean> mRenderingModeYuvArm64AndroidL =
            newBooleanConfigValue("renderer_visualOnRenderingModeEnableYuvArm64AndroidL", true);
    /**
     * The configuration defining the list of devices which should not use YUV rendering.
     */
    private final ConfigurationValue<Set<String>> mYuvRenderingBlacklist =
            newSemicolonDelimitedStringSetConfigurationValue("renderer_visualOnYuvRenderingBlacklist", "HUAWEI GRA-UL10");
    /**
     * The configuration defining dummy array size in mega bytes.
     */
    private final ConfigurationValue<Integer> mDummyArraySizeInMb =
            newIntConfigValue("renderer_visualOnDummyArraySizeInMb", 20);
    /**
     * The configuration defining dummy allocation pool skip size in kb.
     */
    private final ConfigurationValue<Integer> mDummyArraySkipSizeInKb =
            newIntConfigValue("renderer_visualOnDummyArraySkipSizeInKb", 4);
    /**
     * The configuration defining dummy allocation pool backtrack size in mb.
     */
    private final ConfigurationValue<Integer> mAllocationBacktrackSizeInMb =
            newIntConfigValue("renderer_visualOnAllocationBacktrackSizeInMb", 2);

    /**
     * Private so that INSTANCE is the only holder of these values. Tests hand a config to
     * VisualOnRendererJni through its package-private constructor instead.
     */
    private VisualOnRendererConfig() {
        //this class cannot be instantiated
    }

    /**
     * Checks if the specified device model name is available in the decoder rendering
     * mode blacklist.
     * @param modelName the model name.
     * @param list the black list.
     * @return true if the model name is found within the specified set.
     */
    private boolean isDeviceBlacklisted(@Nonnull final String modelName, @Nonnull final Set<String> list) {
        // A null model name or a null blacklist fails here with NullPointerException rather than
        // counting as no match.
        Preconditions.checkNotNull(modelName);
        Preconditions.checkNotNull(list);
        // An empty blacklist always yields false. The default is a one-entry list, and configured
        // values are split on semicolons.
        for (final String model: list) {
            // Both sides are trimmed and compared ignoring case, so " abc-1 " matches an entry
            // "ABC-1". Spaces around the semicolons in the configured value are therefore
            // harmless.
            if(modelName.trim().equalsIgnoreCase(model.trim())) {
                // Logged on every matching call, so the message repeats each time the renderer is
                // configured.
                DLog.logf("Device model: %s is blacklisted for YUV rendering, defaulting to RGB", modelName);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets allocation backtrack size in MB.
     * @return allocation backtrack size.
     */
    public int getAllocationBacktrackSizeInMb() {
        // Each getter calls getValue every time and nothing is cached in this class. A changed
        // setting is seen by the next caller.
        return mAllocationBacktrackSizeInMb.getValue();
    }
    
    /**
     * Gets decode time threshold for analytics reporting.
     * @return decodeTimeThreshold the decode time threshold.
     */
    public int getDecodeTimeThreshold() {
        return mDecodeTimeThresholdInMillis.getValue();
    }

    /**
     * Gets decoded sample buffer size for VisualOn video decoder.
     * @return decodedSampleBufferSize for VisualOn decoder.
     */
    public int getDecodedSampleBufferSize() {
        return mDecodedSampleBufferSize.getValue();
    }

    /**
     * Gets dummy array size in MB.
     * @return dummy array size.
     */
    public int getDummyArraySizeInMb() {
        return mDummyArraySizeInMb.getValue();
    }

    /**
     * Gets dummy array skip size in KB.
     * @return dummy array skip size.
     */
    public int getDummyArraySkipSizeInKb() {
        return mDummyArraySkipSizeInKb.getValue();
    }

    /**
     * Get flag to enable cpu load logging.
     * @return enableCpuLoad whether or not the cpu load logging is enabled.
     */
    public boolean getEnableCpuLoad() {
        return mEnableCpuLoad.getValue();
    }

    /**
     * Gets flag to enable metrics logging.
     * @return enableMetricsLogging whether or not metrics logging is enabled.
     */
    public boolean getEnableMetricsLogging() {
        return mEnableMetricsLogging.getValue();
    }

    /**
     * Gets flag to enable video decoder to run on higher priority thread.
     * @return mEnableRunningAtHigherPriority whether or not the decoder will run on higher priority
     * thread.
     */
    public boolean getEnableRunningAtHigherPriority() {
        return mEnableRunningAtHigherPriority.getValue();
    }

    /**
     * Gets jitter time threshold for analytics reporting.
     * @return jitterTimeThreshold the jitter time threshold.
     */
    public int getJitterTimeThreshold() {
        return mJitterTimeThresholdInMillis.getValue();
    }

    /**
     * Gets render time threshold for analytics reporting.
     * @return renderTimeThreshold the render time threshold.
     */
    public int getRenderTimeThreshold() {
        return mRenderTimeThresholdInMillis.getValue();
    }

    /**
     * Gets flag to enable YUV rendering mode for VisualOn video decoder.
     * @return renderingModeYuv for VisualOn decoder.
     */
    public boolean getRenderingModeYuv() {
        // The caller checks the blacklist before this flag, so a blacklisted device ignores it.
        return mRenderingModeYuv.getValue();
    }

    /**
     * Gets flag to enable YUV rendering mode for VisualOn video decoder on arm64 android L.
     * @return renderingModeYuvArm64AndroidL for VisualOn decoder.
     */
    public boolean getRenderingModeYuvArm64AndroidL() {
        // Defaults to true while the general YUV flag defaults to false. With default settings
        // VisualOnRendererJni therefore picks mode 1 for any device not on the blacklist.
        return mRenderingModeYuvArm64AndroidL.getValue();
    }

    /**
     * Gets the reporting time.
     * @return the reporting time used for analytics reporting.
     */
    public int getReportTime() {
        // In seconds, unlike the millisecond thresholds.
        return mReportTimeInSeconds.getValue();
    }

    /**
     * Gets source time threshold for analytics reporting.
     * @return the sourceTimeThreshold.
     */
    public int getSourceTimeThreshold() {
        return mSourceTimeThresholdInMillis.getValue();
    }

    /**
     * Checks if the specified device model name is available in the decoder rendering
     * mode blacklist.
     * @param modelName the model name.
     * @return true if the model name is found within the specified set.
     */
    public boolean isDeviceOnYuvRenderingBlacklist(@Nonnull final String modelName) {
        // The set is read on each call, so a changed blacklist applies to the next
        // configureRenderer.
        return isDeviceBlacklisted(modelName, mYuvRenderingBlacklist.getValue());
    }
}
