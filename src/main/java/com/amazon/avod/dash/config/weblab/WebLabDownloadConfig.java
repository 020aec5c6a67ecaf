package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a collection of WebLab-testable configuration parameters for Segment Download.
 */
public class WebLabDownloadConfig extends WeblabEnabledMediaConfigBase
                                  implements DownloadConfig {

    // Keys
    private static final String MAX_CONCURRENT_REQUESTS_KEY = "download_maxConcurrentRequests";
    private static final String MAX_FUTURE_INDEX_DOWNLOAD_LIMIT_KEY = "download_maxFutureIndexDownloadLimit";
    
    // Headroom and quality selection keys
    private static final String MAX_HEAD_ROOM_SHARE_KEY = "download_maxHeadRoomShare_2";
    private static final String MIN_HEAD_ROOM_SHARE_KEY = "download_minHeadRoomShare_2";
    private static final String HEAD_ROOM_SHARE_STEP_KEY = "download_headRoomShareStep";
    private static final String BASELINE_SHARE_KEY = "download_baselineShare";
    private static final String BASELINE_FRAGMENT_OFFSET_KEY = "download_baselineFragmentOffset";
    private static final String UPGRADE_TOLERABLE_RATE_KEY = "download_upgradeTolerableRate";
    private static final String CONSUMPTION_HEAD_PADDING_KEY = "download_consumptionHeadPadding";
    private static final String BANDWIDTH_BASELINE_SAMPLE_WINDOW_KEY = "download_bandwidthBaselineSampleWindow";
    private static final String BANDWIDTH_UPGRADE_SAMPLE_WINDOW_KEY = "download_bandwidthUpgradeSampleWindow";
    
    
    // Bandwidth, latency and retention keys
    private static final String BANDWIDTH_AVGERAGE_OBSERVATION_WINDOW_KEY = "download_bandwidthAverageObservationWindow";
    private static final String BANDWIDTH_AVGERAGE_SAMPLING_WINDOW_KEY = "download_bandwidthAverageSamplingWindow";
    private static final String BANDWIDTH_STDDEV_OBSERVATION_WINDOW_KEY = "download_bandwidthStdDevObservationWindow";
    private static final String BANDWIDTH_STDDEV_SAMPLING_WINDOW_KEY = "download_bandwidthStdDevSamplingWindow";
    private static final String LATENCY_AVGERAGE_OBSERVATION_WINDOW_KEY = "download_latencyAverageObservationWindow";
    private static final String LATENCY_AVGERAGE_SAMPLING_WINDOW_KEY = "download_latencyAverageSamplingWindow";
    private static final String LATENCY_STDDEV_OBSERVATION_WINDOW_KEY = "download_latencyStdDevObservationWindow";
    private static final String LATENCY_STDDEVE_SAMPLING_WINDOW_KEY = "download_latencyStdDevSamplingWindow";
    private static final String FRAGMENT_DOWNLOAD_INFO_RETENTION_KEY = "download_fragmentDownloadInfoRetention";
    private static final String FRAGMENT_DOWNLOAD_ATTEMPT_INFO_RETENTION_KEY = "download_fragmentDownloadAttemptInfoRetention";
    
    // Constants for ReviewDownloadProgressStrategy
    private static final String REVIEW_DOWNLOAD_PROGRESS_STRATEGY = "download_reviewDownloadProgressStrategy";
    private static final String FRONT_BUFFER_FULLNESS_FOR_RDP_KEY = "download_frontBufferFullnessForReviewDownloadProgress";
    
    private static final String MIN_PERCENT_TO_CONTINUE_DOWNLOAD_KEY = "download_minPercentToContinueDownload";
    
    // Configuration settings for timeout calculation
    private static final String SCALE_FACTOR_FOR_BONUS_TIMEOUT_KEY = "download_scaleFactorForBonusTimeout";
    private static final String TIMEOUT_CALCULATION_STRATEGY = "download_timeoutCalculationStrategy";
    
    // Configuration settings for average bandwidth thresholds
    private static final String MIN_AVERAGE_BANDWIDTH_TO_LOAD_KEY = "download_minAverageBandwidthToLoad";
    private static final String MAX_AVERAGE_BANDWIDTH_TO_LOAD_KEY = "download_maxAverageBandwidthToLoad";

    // Defaults
    private static final Integer DEFAULT_MAX_CONCURRENT_REQUESTS = 2;
    private static final Integer DEFAULT_MAX_FUTURE_INDEX_DOWNLOAD_LIMIT = 3;
    private static final Integer DEFAULT_FRAGMENT_DOWNLOAD_INFO_RETENTION = 10;
    private static final Integer DEFAULT_FRAGMENT_DOWNLOAD_ATTEMPT_INFO_RETENTION = 4;
    private static final Integer DEFAULT_BANDWIDTH_AVGERAGE_OBSERVATION_WINDOW = 6;
    private static final Integer DEFAULT_BANDWIDTH_AVGERAGE_SAMPLING_WINDOW = 3;
    private static final Integer DEFAULT_BANDWIDTH_STDDEV_OBSERVATION_WINDOW = 10;
    private static final Integer DEFAULT_BANDWIDTH_STDDEV_SAMPLING_WINDOW = 5;
    private static final Integer DEFAULT_LATENCY_AVGERAGE_OBSERVATION_WINDOW = 6;
    private static final Integer DEFAULT_LATENCY_AVGERAGE_SAMPLING_WINDOW = 3;
    private static final Integer DEFAULT_LATENCY_STDDEV_OBSERVATION_WINDOW = 10;
    private static final Integer DEFAULT_LATENCY_STDDEV_SAMPLING_WINDOW = 5;
    private static final Integer DEFAULT_MIN_AVERAGE_BANDWIDTH_TO_LOAD = 262144;

    /**
     * These Float defaults are read through getFloat but returned as double, so widening exposes
     * float rounding. For example, 0.1f becomes about 0.10000000149 as a double. Compare the
     * results with a tolerance, not with exact equality.
     */
    private static final Float MAX_HEAD_ROOM_SHARE_VALUE = 0.5f;
    private static final Float MIN_HEAD_ROOM_SHARE_VALUE = .1f;
    /**
     * With the defaults, the headroom share runs from 0.1 up to 0.5 in steps of 0.01. That is (0.5
     * − 0.1) / 0.01 = 40 steps.
     */
    private static final Float HEAD_ROOM_SHARE_STEP_VALUE = .01f;
    private static final Float BASELINE_SHARE_VALUE = 0.1f;
    private static final Integer BASELINE_FRAGMENT_OFFSET_VALUE = 2;
    /**
     * Default ratio between the upgrade and baseline bandwidth choices.
     */
    private static final Float UPGRADE_TOLERABLE_RATE_VALUE = 1.8f;
    private static final Integer CONSUMPTION_HEAD_PADDING_VALUE = 3;
    private static final Integer BANDWIDTH_BASELINE_SAMPLE_WINDOW_VALUE = 3;
    private static final Integer BANDWIDTH_UPGRADE_SAMPLE_WINDOW_VALUE = 3;
    private static final Integer DEFAULT_MAX_AVERAGE_BANDWIDTH_TO_LOAD = 2621440;
    /**
     * Defaults are stored as enum names so getString can hand back a string that valueOf parses.
     * Renaming a constant changes this default automatically, but any configured value still using
     * the old name will fall back in the validated getters.
     */
    private static final String DEFAULT_TIMEOUT_CALCULATION_STRATEGY 
        = TimeoutStrategy.FRAGMENT_DURATION.name();
    private static final String DEFAULT_REVIEW_DOWNLOAD_PROGRES_STRATEGY 
        = ReviewDownloadProgressStrategy.NO_REVIEW_DOWNLOAD_PROGRESS.name();

    /**
     * Default returned by getFrontBufferFullnessForReviewDownloadProgress. It only matters when
     * the review strategy is not NO_REVIEW_DOWNLOAD_PROGRESS, since that is the default strategy.
     */
    private static final Integer FRONT_BUFFER_FULLNESS_FOR_RDP_VALUE = 20;
    /**
     * Read as a percent by getMinPercentToContinueDownload, so 50 means half.
     */
    private static final Integer MIN_PERCENT_TO_CONTINUE_DOWNLOAD_VALUE = 50;
    private static final Integer SCALE_FACTOR_FOR_BONUS_TIMEOUT_VALUE = 4;

    protected WebLabDownloadConfig() {
        // The no-arg constructor looks up the experiment through the ExperimentManager singleton.
        // The singleton holder is the only caller shown, so a single experiment lookup backs every
        // getter.
        this(ExperimentManager.getInstance().get("AIVPLAYERS_5445_58983"));
    }

    /**
     * The experiment may be null. It is passed straight to the base class.
     */
    private WebLabDownloadConfig(@Nullable final Experiment experiment) {
        super(experiment);
    }

    /**
     * @return An instance of this Singleton.
     */
    public static final WebLabDownloadConfig getInstance() {
        // Every caller shares this one instance, and each getter reads the current config value on
        // every call rather than caching it.
        return SingletonHolder.INSTANCE;
    }

   /**
    * @return value of the Attribute for number of intervals in the running average of recent bandwidth estimate.
    */
   @Override
   public int getBandwidthAverageObservationWindow() {
       // Each getter returns the configured value for its key, or the matching default when none
       // is set. No range check is made here, so zero or negative configured values pass through
       // unchanged.
       return getInteger(BANDWIDTH_AVGERAGE_OBSERVATION_WINDOW_KEY, DEFAULT_BANDWIDTH_AVGERAGE_OBSERVATION_WINDOW);
   }

   /**
    * @return value of the Attribute for number of intervals over which the bandwidth estimate is computed.
    */
   @Override
   public int getBandwidthAverageSamplingWindow() {
       return getInteger(BANDWIDTH_AVGERAGE_SAMPLING_WINDOW_KEY, DEFAULT_BANDWIDTH_AVGERAGE_SAMPLING_WINDOW);
   }

   /**
    * @return value of the Attribute for number of intervals in the running history of recent bandwidth estimate for the Baseline.
    */
   @Override
   public int getBandwidthBaselineSampleWindow() {
       return getInteger(BANDWIDTH_BASELINE_SAMPLE_WINDOW_KEY, BANDWIDTH_BASELINE_SAMPLE_WINDOW_VALUE);
   }

   /**
    * @return value of the Attribute for number of intervals in the running history of recent bandwidth estimate for the Std Dev.
    */
   @Override
   public int getBandwidthStdDevObservationWindow() {
       return getInteger(BANDWIDTH_STDDEV_OBSERVATION_WINDOW_KEY, DEFAULT_BANDWIDTH_STDDEV_OBSERVATION_WINDOW);
   }

   /**
    * @return value of the Attribute for number of intervals over which the bandwidth Std Dev estimate is computed.
    */
   @Override
   public int getBandwidthStdDevSamplingWindow() {
       return getInteger(BANDWIDTH_STDDEV_SAMPLING_WINDOW_KEY, DEFAULT_BANDWIDTH_STDDEV_SAMPLING_WINDOW);
   }

   /**
    * @return value of the Attribute for number of intervals in the running history of recent bandwidth estimate for the Upgrade.
    */
   @Override
   public int getBandwidthUpgradeSampleWindow() {
       return getInteger(BANDWIDTH_UPGRADE_SAMPLE_WINDOW_KEY, BANDWIDTH_UPGRADE_SAMPLE_WINDOW_VALUE);
   }

   /**
    * @return value of the How far ahead to look for finding the baseline quality index.
    */
   @Override
   public int getBaselineFragmentOffset() {
       return getInteger(BASELINE_FRAGMENT_OFFSET_KEY, BASELINE_FRAGMENT_OFFSET_VALUE);
   }

   /**
    * @return value of the Target Headroom fraction for the Baseline.
    */       
   @Override
   public double getBaselineShare() {
       return getFloat(BASELINE_SHARE_KEY, BASELINE_SHARE_VALUE);
   }

   /**
    * @return value of the headroom to avoid consuming prior to loading new fragments.
    */
   @Override
   public int getConsumptionHeadPadding() {
       return getInteger(CONSUMPTION_HEAD_PADDING_KEY, CONSUMPTION_HEAD_PADDING_VALUE);
   }

   /**
    * @return value of the number of FragmentDownloadAttemptInfo objects retained
    */
   @Override
   public int getFragmentDownloadAttemptInfoRetention() {
       return getInteger(FRAGMENT_DOWNLOAD_ATTEMPT_INFO_RETENTION_KEY, DEFAULT_FRAGMENT_DOWNLOAD_ATTEMPT_INFO_RETENTION);
   }

   /**
    * @return value of the number of FragmentDownloadInfo objects retained
    */
   @Override
   public int getFragmentDownloadInfoRetention() {
       return getInteger(FRAGMENT_DOWNLOAD_INFO_RETENTION_KEY, DEFAULT_FRAGMENT_DOWNLOAD_INFO_RETENTION);
   }

   /**
    * @return front buffer fullness for review download progress
    */
   @Override
   public int getFrontBufferFullnessForReviewDownloadProgress() {
       return getInteger(FRONT_BUFFER_FULLNESS_FOR_RDP_KEY, FRONT_BUFFER_FULLNESS_FOR_RDP_VALUE);
   }

   /**
    * @return value of the Increment percentage when growing Headroom Fraction.
    */
   @Override
   public double getHeadRoomShareStep() {
       return getFloat(HEAD_ROOM_SHARE_STEP_KEY, HEAD_ROOM_SHARE_STEP_VALUE);
   }

   /**
    * @return value of the number of intervals in the running average of recent latency estimate.
    */
   @Override
   public int getLatencyAverageObservationWindow() {
       return getInteger(LATENCY_AVGERAGE_OBSERVATION_WINDOW_KEY, DEFAULT_LATENCY_AVGERAGE_OBSERVATION_WINDOW);
   }

   /**
    * @return value of the number of intervals over which the latency estimate is computed.
    */
   @Override
   public int getLatencyAverageSamplingWindow() {
       return getInteger(LATENCY_AVGERAGE_SAMPLING_WINDOW_KEY, DEFAULT_LATENCY_AVGERAGE_SAMPLING_WINDOW);
   }

   /**
    * @return value of the number of intervals in the running history of recent latency estimate for the Std Dev.
    */
   @Override
   public int getLatencyStdDevObservationWindow() {
       return getInteger(LATENCY_STDDEV_OBSERVATION_WINDOW_KEY, DEFAULT_LATENCY_STDDEV_OBSERVATION_WINDOW);
   }

   /**
    * @return value of the number of intervals over which the latency Std Dev estimate is computed.
    */
   @Override
   public int getLatencyStdDevSamplingWindow() {
       return getInteger(LATENCY_STDDEVE_SAMPLING_WINDOW_KEY, DEFAULT_LATENCY_STDDEV_SAMPLING_WINDOW);
   }

   /**
    *   @return maximum average bandwidth to download the fragments
    */
   @Override
   public int getMaxAverageBandwidthToLoad() {
       return getInteger(MAX_AVERAGE_BANDWIDTH_TO_LOAD_KEY, DEFAULT_MAX_AVERAGE_BANDWIDTH_TO_LOAD);
   }

   /**
    * @return value of the the maximum number of allowed concurrent requests
    */
   @Override
   public int getMaxConcurrentRequests() {
       return getInteger(MAX_CONCURRENT_REQUESTS_KEY, DEFAULT_MAX_CONCURRENT_REQUESTS);
   }

   /**
    * @return value of the Upper limit number of future index downloads
    */
   @Override
   public int getMaxFutureIndexDownloadLimit() {
       return getInteger(MAX_FUTURE_INDEX_DOWNLOAD_LIMIT_KEY, DEFAULT_MAX_FUTURE_INDEX_DOWNLOAD_LIMIT);
   }

   /**
    * @return value of the Upper limit for the Headroom Fraction.
    */
   @Override
   public double getMaxHeadRoomShare() {
       return getFloat(MAX_HEAD_ROOM_SHARE_KEY, MAX_HEAD_ROOM_SHARE_VALUE);
   }

   /**
    * @return minimum average bandwidth to download the fragments
    */
   @Override
   public int getMinAverageBandwidthToLoad() {
       return getInteger(MIN_AVERAGE_BANDWIDTH_TO_LOAD_KEY, DEFAULT_MIN_AVERAGE_BANDWIDTH_TO_LOAD);
   }

   /**
    * @return value of the Lower limit for the Headroom Fraction.
    */
   @Override
   public double getMinHeadRoomShare() {
       return getFloat(MIN_HEAD_ROOM_SHARE_KEY, MIN_HEAD_ROOM_SHARE_VALUE);
   }

   /**
    *   @return minimum percent of consumption that must be downloaded before continuing downloads
    */
   @Override
   public int getMinPercentToContinueDownload() {
       return getInteger(MIN_PERCENT_TO_CONTINUE_DOWNLOAD_KEY, MIN_PERCENT_TO_CONTINUE_DOWNLOAD_VALUE);
   }

   /**   
    * @return value of the strategy to be used to review download progress. @see ReviewDownloadProgressStrategy
    */
   @Override
   @Nonnull
   public String getReviewDownloadProgressStrategy() {
       // Returns the raw string. Use getValidatedReviewDownloadProgressStrategy when a usable
       // strategy index is needed.
       return getString(REVIEW_DOWNLOAD_PROGRESS_STRATEGY, DEFAULT_REVIEW_DOWNLOAD_PROGRES_STRATEGY);
   }

   /**
    * @return value of the scale factor for bonus timeout
    */
   @Override
   public int getScaleFactorForBonusTimeout() {
       return getInteger(SCALE_FACTOR_FOR_BONUS_TIMEOUT_KEY, SCALE_FACTOR_FOR_BONUS_TIMEOUT_VALUE);
   }

   /**
    * @return value of the strategy to use to calculate download timeout. @see TimeoutStrategy.
    */
   @Override
   @Nonnull
   public String getTimeoutCalculationStrategy() {
       // Returns the raw string. Use getValidatedTimeoutStrategy when a usable strategy index is
       // needed.
       return getString(TIMEOUT_CALCULATION_STRATEGY, DEFAULT_TIMEOUT_CALCULATION_STRATEGY);
   }

   /**
    * @return value of the Bandwidth Ratio between Upgrade and Baseline choice.
    */
   @Override
   public double getUpgradeTolerableRate() {
       return getFloat(UPGRADE_TOLERABLE_RATE_KEY, UPGRADE_TOLERABLE_RATE_VALUE);
   }

   /**
    * @return the index for a specific ReviewDownloadProgressStrategy 
    *          inside the ReviewDownloadProgressStrategy enumeration
    */
   @Override
   public int getValidatedReviewDownloadProgressStrategy() {
       // Declared final and assigned only in the try. The catch returns early, so this is always
       // assigned when it reaches the final return.
       final int reviewDownloadProgressStrategy;
       try {
           // Enum.valueOf throws NullPointerException for a null name and IllegalArgumentException
           // for a name matching no constant, which includes a case mismatch or stray whitespace.
           // Callers receive the ordinal, so reordering ReviewDownloadProgressStrategy constants
           // changes what every stored value means.
           reviewDownloadProgressStrategy = ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
       } catch (NullPointerException | IllegalArgumentException e) {
           DLog.exceptionf(e, "Unable to get review download progress strategy from config, returning default");
           // This fallback must stay the same constant as
           // DEFAULT_REVIEW_DOWNLOAD_PROGRES_STRATEGY, so that a bad config value behaves exactly
           // like an absent one.
           return ReviewDownloadProgressStrategy.NO_REVIEW_DOWNLOAD_PROGRESS.ordinal();
       }
       return reviewDownloadProgressStrategy;
   }

   /**
    * @return the index for a specific TimeoutStrategy 
    *          inside the TimeoutStrategy enumeration.
    */
   @Override
   public int getValidatedTimeoutStrategy() {
       final int timeoutStrategy;
       
       try {
           // Same rules as the review strategy lookup: a null or unknown name throws, and the
           // result is an ordinal that depends on the declaration order in TimeoutStrategy.
           timeoutStrategy = TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
       } catch (NullPointerException | IllegalArgumentException e) {
           DLog.exceptionf(e, "Unable to get timeout strategy from config, returning default");
           // Keep this in step with DEFAULT_TIMEOUT_CALCULATION_STRATEGY so that an unparsable
           // value and a missing value give the same strategy.
           return TimeoutStrategy.FRAGMENT_DURATION.ordinal();
       }
       
       return timeoutStrategy;

   }

   /**
    * The holder class is initialised only on the first getInstance call. The JVM's
    * class-initialisation guarantee makes that first construction happen once, even when several
    * threads call at the same time.
    */
   private static class SingletonHolder {
       private static final WebLabDownloadConfig INSTANCE = new WebLabDownloadConfig();
   }
}
