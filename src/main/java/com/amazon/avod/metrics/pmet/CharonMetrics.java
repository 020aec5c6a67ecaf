package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonServerMetric;
import com.amazon.avod.service.charon.EntryStatus;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Keeps track of all the metric names and metric-related types used in Charon.
 * This type is also alone in being able to create new {@link ValidatedCounterMetric} objects.
 */
public enum CharonMetrics implements EnumeratedCounterMetricTemplate {

    /** Tracks a successful attempt to call a Charon API. */
    ENTRY_SUCCESS(new MetricNameTemplate("Charon:Entry:",
            ImmutableList.<Class<? extends MetricParameter>>of(CharonApiName.class)),
            MetricValueTemplates.emptyBuilder()
                .add("Success")
                .build()),

    /**
     * Tracks failed attempts to call a Charon API that were due to invalid client state.
     * There may be multiple instances contributing to this metric in a single application session.
     */
    ENTRY_CLIENT_FAILURE(new MetricNameTemplate("Charon:Entry:",
            ImmutableList.<Class<? extends MetricParameter>>of(CharonApiName.class)),
            MetricValueTemplates.emptyBuilder()
                .add("Failure:Client",
                        ImmutableList.<Class<? extends MetricParameter>>of())
                .add("Failure:Client:",
                        ImmutableList.<Class<? extends MetricParameter>>of(EntryStatus.ClientErrorCode.class))
                .build()),

    /**
     * Tracks exceptions thrown by an attempt to call a Charon API that were due to Charon service issues.
     * There may be multiple instances contributing to this metric in a single application session.
     */
    ENTRY_SERVER_FAILURE(new MetricNameTemplate("Charon:Entry:",
            ImmutableList.<Class<? extends MetricParameter>>of(CharonApiName.class)),
            MetricValueTemplates.emptyBuilder()
                .add("Failure:Server",
                        ImmutableList.<Class<? extends MetricParameter>>of())
                .add("Failure:Server:",
                        ImmutableList.<Class<? extends MetricParameter>>of(CharonServerMetric.class))
                .build()),

    /**
     * Tracks the number of download items that have been synced in a single sync action.
     */
    DOWNLOAD_SYNC_ITEM_COUNT(new MetricNameTemplate("Charon:ItemCount:",
            ImmutableList.<Class<? extends MetricParameter>>of(CharonApiName.class)),
            MetricValueTemplates.counterOnly()),

    /**
     * Tracks the number of sync actions that aren't performed (dirty not being set)
     * due to offline or where Android sync framework did not execute the sync action.
     */
    NO_ACTION_SYNC_ACTION_COUNT(new MetricNameTemplate("Charon:NoAction:",
            ImmutableList.<Class<? extends MetricParameter>>of(CharonApiName.class)),
            MetricValueTemplates.counterOnly()),

    /**
     * Tracks the number of successful sync workflow via SyncService.
     */
    CHARON_SYNC_SERVICE_SUCCESS(new MetricNameTemplate("Charon:SyncService:",
            ImmutableList.<Class<? extends MetricParameter>>of(Result.class)),
            MetricValueTemplates.counterOnly()),

    /**
     *  Tracks the number of failed sync workflow via SyncService.
     */
    CHARON_SYNC_SERVICE_FAILURE(new MetricNameTemplate("Charon:SyncService:",
            ImmutableList.<Class<? extends MetricParameter>>of(Result.class, Separator.class, CharonSyncErrorType.class)),
            MetricValueTemplates.counterOnly()),

    /** Tracks the number of sync action failure (exceptions) that we finally give up. */
    CHARON_SYNC_ERROR(new MetricNameTemplate("Charon:SyncError:",
            ImmutableList.<Class<? extends MetricParameter>>of(CharonSyncErrorType.class)),
            MetricValueTemplates.counterOnly()),

    /** Tracks the number of sync actions and sync workflow skipped due do missing mandatory data. */
    CHARON_SYNC_SKIPPING(new MetricNameTemplate("Charon:SyncSkipping:",
            ImmutableList.<Class<? extends MetricParameter>>of(CharonSyncSkippingType.class)),
            MetricValueTemplates.counterOnly()),

    /** Tracks the number of sync workflow start. */
    CHARON_SYNC_WORKFLOW_START(new MetricNameTemplate("Charon:SyncWorkflowStart:",
            ImmutableList.<Class<? extends MetricParameter>>of(SyncTrigger.class)),
            MetricValueTemplates.counterOnly()),

    /** Tracks the number of sync workflow end. */
    CHARON_SYNC_WORKFLOW_END(new MetricNameTemplate("Charon:SyncWorkflowEnd:",
            ImmutableList.<Class<? extends MetricParameter>>of(SyncTrigger.class)),
            MetricValueTemplates.counterOnly());

    private final MetricNameTemplate mNameTemplate;

    private final MetricValueTemplates mValueTemplates;

    /**
     * Both templates are required. Entries with no extra values pass
     * MetricValueTemplates.counterOnly() rather than null.
     */
    CharonMetrics(@Nonnull final MetricNameTemplate nameTemplate, @Nonnull final MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // Name and value parameters go to separate templates. Each list must match the classes
        // declared for this constant, in the declared order.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), mValueTemplates.format(valueParameters),
                MetricComponent.CHARON);
    }

    /**
     * Describes the type of sync action or sync workflow are skipped.
     */
    public static enum CharonSyncSkippingType implements MetricParameter {

        /**
         * This fills the CharonSyncSkippingType slot of CHARON_SYNC_SKIPPING, after its
         * "Charon:SyncSkipping:" prefix.
         */
        SYNC_ACTION("SyncAction"),
        SYNC_WORKFLOW("SyncWorkflow");

        private final String mReportableName;

        private CharonSyncSkippingType(@Nonnull final String reportableName) {
            // Not null-checked; every constant passes a literal.
            mReportableName = reportableName;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            // Changing this string renames the reported metric.
            return mReportableName;
        }
    }
}
