/*
 * Holds the server-tunable settings for Insights reporting in a lazily created singleton. Each
 * ConfigurationValue is read on every getter call, so a changed server value takes effect at the
 * next check. The inner InsightsBatchedConfig exposes batch limits and expiry to the batching code
 * and shares the force-process flag with this outer object. The BatchedEventHelper is built around
 * that same config instance.
 */
package com.amazon.avod.insights;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.core.Framework;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class InsightsConfig extends ServerConfigBase {
    /**
     * Default whitelist of the error and page-load type names, joined with commas to form the
     * default string of insights_logTypeWhitelist.
     */
    private static final Set<String> DEFAULT_LOG_TYPE_WHITELIST = ImmutableSet.of(
            InsightsEventType.ERROR.getName(),
            InsightsEventType.PAGE_LOAD.getName()
    );

    /**
     * Written and read only through InsightsBatchedConfig's setForceProcess and
     * shouldForceProcess.
     */
    private boolean mShouldForceProcess = false;
    private final InsightsBatchedConfig mBatchedConfig = new InsightsBatchedConfig();
    /**
     * Field initializers run in declaration order, so mBatchedConfig must stay above this line or
     * the helper would receive null.
     */
    private final BatchedEventHelper mBatchedHelper = new BatchedEventHelper(mBatchedConfig);

    /**
     * Prod reporting defaults to off and dev reporting to on; isReportingEnabled picks one of them
     * by endpoint.
     */
    private final ConfigurationValue<Boolean> mIsReportingEnabledProd = newBooleanConfigValue(
            "insights_isReportingEnabled_prod", false);

    private final ConfigurationValue<Boolean> mIsReportingEnabledDev = newBooleanConfigValue(
            "insights_isReportingEnabled_dev", true);

    /**
     * The server string is split on commas, so a value of a,b permits exactly the type names a and
     * b.
     */
    private final ConfigurationValue<Set<String>> mLogTypeWhitelist = newStringSetConfigValue(
            "insights_logTypeWhitelist", Joiner.on(",").join(DEFAULT_LOG_TYPE_WHITELIST), ",");

    /**
     * Default batch limits are 100 KB of data and 500 children.
     */
    private final ConfigurationValue<Float> mMaxBatchUploadSizeKb = newFloatConfigValue(
            "insights_maxBatchUploadSizeKb", 100);

    private final ConfigurationValue<Integer> mMaxBatchChildCount = newIntConfigValue(
            "insights_maxBatchChildCount", 500);

    /**
     * Default of 30 days, or 2,592,000,000 ms, before a stored child event counts as expired.
     */
    private final ConfigurationValue<Long> mEventExpiryAgeMillis = newLongConfigValue(
            "insights_eventExpiryAgeMillis", TimeUnit.DAYS.toMillis(30));

    /**
     * Default maximum batch age of 1 day, or 86,400,000 ms.
     */
    private final ConfigurationValue<Long> mMaxBatchAgeMillis = newLongConfigValue(
            "insights_maxBatchAgeMillis", TimeUnit.DAYS.toMillis(1));

    private InsightsConfig() { }

    /**
     * The holder class loads on the first getInstance call, so the instance is built lazily and
     * once, with thread safety given by class initialization.
     */
    private static class SingletonHolder {
        private static final InsightsConfig INSTANCE = new InsightsConfig();
    }

    public static InsightsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nonnull
    public InsightsBatchedConfig getBatchedConfig() {
        return mBatchedConfig;
    }

    @Nonnull
    public BatchedEventHelper getBatchedHelper() {
        return mBatchedHelper;
    }

    /*
     * Checks whether Insights supports logging for an event type.
     */
    public boolean isLogTypeEnabled(@Nonnull InsightsEventType logType) {
        Preconditions.checkNotNull(logType, "logType");
        // Linear, case-sensitive match of the type's name against each whitelisted entry; an empty
        // whitelist disables every type.
        for (String permittedType : mLogTypeWhitelist.getValue()) {
            if (logType.getName().equals(permittedType)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Checks whether or not events should be uploaded.
     * When reporting to the dev endpoint, the dev setting applies; otherwise the prod setting.
     */
    public boolean isReportingEnabled() {
        return shouldReportToDevEndpoint()
                ? mIsReportingEnabledDev.getValue()
                : mIsReportingEnabledProd.getValue();
    }

    public boolean shouldReportToDevEndpoint() {
        // Debug builds and an enabled QA override both route to the dev endpoint and so also
        // select the dev reporting setting.
        return Framework.isDebugConfigurationEnabled() || QASettings.getInstance().isQAOverrideEnabled();
    }

    /**
     * Non-static so its getters can read the outer configuration values and force-process flag;
     * the private constructor leaves creation to InsightsConfig.
     */
    class InsightsBatchedConfig implements BatchedEventConfig {
        private InsightsBatchedConfig() {}

        @Override
        public long getChildExpiryAgeMillis() {
            return mEventExpiryAgeMillis.getValue();
        }

        @Override
        public String getEventName() {
            return "Insights";
        }

        @Override
        public EventPriority getEventPriority() {
            return EventPriority.Medium;
        }

        @Override
        public EventType getEventType() {
            return EventType.INSIGHTS_BATCH;
        }

        @Override
        public long getMaxBatchAgeMillis() {
            return mMaxBatchAgeMillis.getValue();
        }

        @Override
        public int getMaxBatchChildCount() {
            return mMaxBatchChildCount.getValue();
        }

        @Override
        public float getMaxBatchDataSizeKb() {
            return mMaxBatchUploadSizeKb.getValue();
        }

        @Override
        public void setForceProcess(boolean forceProcess) {
            mShouldForceProcess = forceProcess;
        }

        @Override
        public boolean shouldForceProcess() {
            return mShouldForceProcess;
        }
    }
}
