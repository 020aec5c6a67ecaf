package com.amazon.avod.metrics.pmet;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.readynow.ReportState;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Keeps track of all the metric names and metric-related types used in the Downloads segments of this
 * application. This type is also alone in being able to create new ValidatedCounterMetric objects.
 */
public enum DownloadMetrics implements EnumeratedCounterMetricTemplate {

    /** Called once a download enters the {@link com.amazon.avod.userdownload.CachingState#DOWNLOAD_COMPLETE} state.  */
    DOWNLOAD_COMPLETE(new MetricNameTemplate("Download:Completed")),

    /** Track downloads that we have fixed */
    DOWNLOAD_FIXED(new MetricNameTemplate("Download:Fixed")),

    /** Called once a download enters the {@link com.amazon.avod.userdownload.CachingState#READY_TO_WATCH} state.  */
    READY_TO_WATCH(new MetricNameTemplate("Download:ReadyToWatch")),

    /** A failure (likely an storage exception) related to the persistence of {@link com.amazon.avod.userdownload.PersistentUserDownload} occurred*/
    PERSISTENCE_FAILED(new MetricNameTemplate("Download:PersistenceFailed")),

    /** Something was in the wrong state which resulted in an exception.  Expecting the app to right itself. */
    ASSERT_FAILED(new MetricNameTemplate("Download:AssertFailed"),
            MetricValueTemplates.emptyBuilder().add("", DownloadAssertFailed.class).build()),

    /** A download was started as part of auto-download season behavior. */
    START_SEASON_DOWNLOAD(new MetricNameTemplate("Download:SeasonDownload:Start"),  MetricValueTemplates.counterOnly()),

    /** A download was cancelled as part of auto-download season behavior.  **/
    CANCEL_SEASON_DOWNLOAD(new MetricNameTemplate("Download:SeasonDownload:Cancel"),  MetricValueTemplates.counterOnly()),

    /** A download was deleted as part of auto-download season behavior. **/
    DELETE_SEASON_DOWNLOAD(new MetricNameTemplate("Download:SeasonDownload:Delete"),  MetricValueTemplates.counterOnly()),

    /** Track downloads operations  */
    OPERATION(new MetricNameTemplate("Download:Operation:",
            ImmutableList.<Class<? extends MetricParameter>>of(Cause.class))),

    /**
     * Called once a download has failed.  The parameters associated with the call include a reason code and submitting app
     */
    DOWNLOAD_ERROR(new MetricNameTemplate("Download:Error:",
        ImmutableList.<Class<? extends MetricParameter>>of(MediaErrorCode.class))),

    /**
     * Called whenever a download has completed, and the framework has determined that it is now in an unplayable state.
     *
     * The parameters associated with this call include a reason code and submitting app.
     */
    DOWNLOAD_BROKEN(new MetricNameTemplate("Download:Broken:",
        ImmutableList.<Class<? extends MetricParameter>>of(MediaErrorCode.class))),

    /**
     * A sync was performed, includes what type (e.g. Catalog) and result (success/fail).  No assets are associated with this call.
     */
    DOWNLOAD_SYNC(new MetricNameTemplate("Download:Sync:",
        ImmutableList.<Class<? extends MetricParameter>>of(DownloadSyncType.class, Separator.class, Result.class))),

    /**
     * A sync was performed with error, includes what type (e.g. Catalog) and result (success/fail).  No assets are associated with this call.
     */
    DOWNLOAD_SYNC_WITH_ERROR_CODE(new MetricNameTemplate("Download:Sync:",
            ImmutableList.<Class<? extends MetricParameter>>of(DownloadSyncType.class, Separator.class, Result.class, Separator.class, MetricParameter.class))),

    /**
     * Automatic retry was attempted, has a status (e.g. PermissionDenied). Included count of number of retries that had already occured with
     *        this asset download
     */
    AUTOMATIC_RETRY(new MetricNameTemplate("Download:AutomaticRetry:",
            ImmutableList.<Class<? extends MetricParameter>>of(Result.class, Separator.class, ReportableInteger.class))),

    /**
     * A save was performed, includes the result (success/fail).  No assets are associated with this call.
     */
    DOWNLOAD_SAVE(new MetricNameTemplate("Download:ReadyNowSave:",
        ImmutableList.<Class<? extends MetricParameter>>of(Result.class))),

    /**
     * A status was requested from the ReadyNow Service (e.g. progress completion), includes what state the marketplace reported
     * the asset to be in.  No assets are associated with this call.
     */
    READY_NOW_STATUS_UPDATE(new MetricNameTemplate("Download:ReadyNowStatusUpdate:",
        ImmutableList.<Class<? extends MetricParameter>>of(ReportableInteger.class, Separator.class, ReportState.class))),

    /**
     * Track deletions of downloaded files that had no DB references
     */
    ORPHANED_FILE_DELETE(new MetricNameTemplate("Download:OrphanedFileDelete:", ImmutableList.<Class<? extends MetricParameter>>of(Result.class)),
            MetricValueTemplates.defaultBuilder().add("Location:", UserDownloadLocation.class).build()),

    /**
     * Track download reliability results. All other download metrics require a download context, so we introduce
     * this as a more general solution (reliability is tracked even when the download is missing/broken).
     */
    SOFTWARE_RELIABILITY(new MetricNameTemplate("Download:Reliability:",
        ImmutableList.<Class<? extends MetricParameter>>of(ReliabilityCompletionStatus.class, ErrorStatusResult.class))),

    /**
     * Uses the single-argument constructor, so it carries the download default values. The
     * trailing MetricParameter slot accepts any parameter type, which lets the breakdown name the
     * error itself.
     */
    SOFTWARE_RELIABILITY_BREAKDOWN(new MetricNameTemplate("Download:ReliabilityBreakdown:", ImmutableList.<Class<? extends MetricParameter>>of(
            ErrorKPIBreakdownType.class, Separator.class, MetricParameter.class))),

    /**
     * Track download passive availability results. All other download metrics require a download context, so we introduce
     * this as a more general solution (passive availability is tracked even when the download is missing/broken).
     */
    SOFTWARE_AVAILABILITY(new MetricNameTemplate("Download:Availability:Passive:",
            ImmutableList.<Class<? extends MetricParameter>>of(AvailabilityReportType.class, ErrorStatusResult.class)),
            addDownloadDefaults(MetricValueTemplates.defaultBuilder()
            .add("Connectivity:", ClientMode.class))),

    /**
     * Track download availability breakdown results. All other download metrics require a download context, so we introduce
     * this as a more general solution (availability is tracked even when the download is missing/broken).
     */
    SOFTWARE_AVAILABILITY_BREAKDOWN(new MetricNameTemplate("Download:AvailabilityBreakdown:Passive:", ImmutableList.<Class<? extends MetricParameter>>of(
            ErrorKPIBreakdownType.class, Separator.class, MetricParameter.class)),
            addDownloadDefaults(MetricValueTemplates.defaultBuilder()
            .add("Connectivity:", ClientMode.class))),

    /**
     * Track download availability scores. All other download metrics require a download context, so we introduce
     * this as a more general solution (availability is tracked even when the download is missing/broken).
     */
    SOFTWARE_AVAILABILITY_RATE(new MetricNameTemplate("Download:Availability:Passive:Rate:", ImmutableList.<Class<? extends MetricParameter>>of(
            AvailabilityType.class))),

    /**
     * Track download active availability results.
     */
    ACTIVE_AVAILABILITY(new MetricNameTemplate("Download:Availability:Active:",
            ImmutableList.<Class<? extends MetricParameter>>of(ProgressMilestone.class, ErrorStatusResult.class)),
            addDownloadDefaults(MetricValueTemplates.defaultBuilder()
            .add("Connectivity:", ClientMode.class))),

    /**
     * Like the passive breakdown, but the progress milestone sits between the breakdown type and
     * the trailing parameter. Each part is split by a Separator, so name parameters must come in
     * that order.
     */
    ACTIVE_AVAILABILITY_BREAKDOWN(new MetricNameTemplate("Download:AvailabilityBreakdown:Active:", ImmutableList.<Class<? extends MetricParameter>>of(
            ErrorKPIBreakdownType.class, Separator.class, ProgressMilestone.class, Separator.class,
            MetricParameter.class)),
      addDownloadDefaults(MetricValueTemplates.defaultBuilder().add("Connectivity:", ClientMode.class))
    ),

    /**
     * Track general operational metrics for download playback.
     */
    DOWNLOAD_PLAYBACK(new MetricNameTemplate("Download:Playback"),
            addDownloadDefaults(MetricValueTemplates.defaultBuilder()
            .add("Connectivity:", ClientMode.class)
            .add("Content:", ContentType.class))
    ),

    /** Track reason for Android sync() API invocation */
    DOWNLOAD_SYNC_TRIGGER(new MetricNameTemplate("Download:DownloadSyncTrigger:",
            ImmutableList.<Class<? extends MetricParameter>>of(SyncTrigger.class)),
            MetricValueTemplates.defaultBuilder().build());

    /**
     * Adds Location, Type, Quality and OwningApp, in that order, after whatever the builder
     * already holds. Callers that first add "Connectivity:" or "Content:" get those entries ahead
     * of the defaults. This method is static so enum constant arguments can call it during class
     * initialization.
     */
    private static MetricValueTemplates addDownloadDefaults(final MetricValueTemplates.Builder builder) {
        return builder.add("Location:", UserDownloadLocation.class)
                .add("Type:", UserDownloadType.class)
                .add("Quality:", MediaQuality.class)
                .add("OwningApp:", OwningApplication.class)
                .build();
    }

    private final MetricNameTemplate mNameTemplate;
    private final MetricValueTemplates mValueTemplates;
    /**
     * This is an instance field rather than a static one. Enum constructors may not read
     * non-constant static fields, because those are not yet initialized while the constants are
     * being built. Instance initializers run before the constructor body, so the field is set by
     * the time the one-argument constructor reads it. Each constant builds its own copy.
     */
    private final MetricValueTemplates METRIC_VALUE_TEMPLATES = addDownloadDefaults(MetricValueTemplates.defaultBuilder());


    /**
     * Constants that declare only a name get the four download default values: Location, Type,
     * Quality and OwningApp.
     */
    DownloadMetrics(final MetricNameTemplate nameTemplate) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = METRIC_VALUE_TEMPLATES;
    }

    /**
     * An explicit value template replaces the defaults entirely. For example, ORPHANED_FILE_DELETE
     * reports only Location, and DOWNLOAD_SYNC_TRIGGER reports only what defaultBuilder supplies.
     * Constants that want the four defaults must wrap their builder in addDownloadDefaults.
     */
    DownloadMetrics(final MetricNameTemplate nameTemplate, final MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // All download metrics report under the DOWNLOADS component, whichever template pair the
        // constant holds.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
              mValueTemplates.format(valueParameters),
              MetricComponent.DOWNLOADS);
    }

    /**
     * These four values cover every combination of whether unexpected errors and by-design errors
     * occurred. No value exists for a missing outcome.
     */
    public enum ErrorStatusResult implements MetricParameter {

        /** The application session finished without any errors. */
        NO_ERRORS("NoErrors"),

        /** Errors occurred and all of them were unexpected. */
        ENCOUNTERED_UNEXPECTED_ERRORS("WithUnexpectedErrors"),

        /** Errors occurred, at least one of them unexpected and at least one by design. */
        ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS("WithUnexpectedAndByDesignErrors"),

        /** At least one by-design error occurred but no unexpected errors occurred. */
        ENCOUNTERED_BY_DESIGN_ERRORS("WithByDesignErrors");

        private final String mReportableName;

        /**
         * Not null-checked; every constant passes a literal.
         */
        private ErrorStatusResult(@Nonnull final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mReportableName;
        }
    }

    /** Indicates if the availability is for baselining purposes or to report the final outcome of the download playback for the watchable titleId. */
    public enum AvailabilityReportType implements MetricParameter {

        /** Sent as a baseline that is expected to be successful even when final availability reports are unsuccessful. */
        BASELINE("Baseline"),

        /** Sent as a final report on the overall success or failure for the offline playback. */
        FINAL("Final");

        private final String mReportableName;

        private AvailabilityReportType(@Nonnull final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mReportableName;
        }
    }

    /**
     * Indicates if the user downloaded the content and watched it online or offline.
     */
    public enum ClientMode implements MetricParameter {

        /** The downloaded video was played with an internet connection during that download play. */
        ONLINE("Online"),

        /** The downloaded video was played completely without an internet connection during that download play. */
        OFFLINE("Offline");

        private final String mReportableName;

        private ClientMode(@Nonnull final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mReportableName;
        }
    }

    /**
     * Indicates how many errors were observed for an error KPI breakdown.
     */
    public enum ErrorKPIBreakdownType implements MetricParameter {

        /** Indicates that there were no errors observed. */
        NO_ERRORS("NoErrors"),

        /** Indicates that there was only a single error observed. */
        SINGLE_ERROR("SingleError"),

        /** Indicates that there was more than one error observed. */
        MULTIPLE_ERRORS_WITH_LAST("MultipleErrors:LastWas");

        private final String mReportableName;

        /**
         * MULTIPLE_ERRORS_WITH_LAST's "LastWas" is completed by the Separator and trailing
         * parameter that follow this type in the breakdown name templates.
         */
        private ErrorKPIBreakdownType(@Nonnull final String reportableName) {
            mReportableName = reportableName;
        }

        /** Builds and returns an error KPI breakdown type for the provided error count. */
        @Nonnull
        public static ErrorKPIBreakdownType fromErrorCount(@Nonnegative final int errorCount) {
            // errorCount must be non-negative, as the @Nonnegative annotation states.
            Preconditions2.checkNonNegative(errorCount, "errorCount");
            // 0 gives NO_ERRORS, 1 gives SINGLE_ERROR, and any count of 2 or more gives
            // MULTIPLE_ERRORS_WITH_LAST. For example, 5 errors reports "MultipleErrors:LastWas".
            return errorCount == 0 ? ErrorKPIBreakdownType.NO_ERRORS : errorCount == 1
                    ? ErrorKPIBreakdownType.SINGLE_ERROR : ErrorKPIBreakdownType.MULTIPLE_ERRORS_WITH_LAST;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mReportableName;
        }
    }

    /** Represents the types of availability information that can be returned. */
    public enum AvailabilityType implements MetricParameter {

        /** When provided, only errors attributed to unexpected error categories are included in the availablity score. */
        UNEXPECTED_ERRORS_ONLY("Unexpected"),

        /** When provided, all errors are included in the availablity score. */
        ALL_ERROR_TYPES("All");

        private final String mReportableName;

        /**
         * Not null-checked; every constant passes a literal.
         */
        private AvailabilityType(@Nonnull final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mReportableName;
        }
    }

    /**
     * Indicates if the download was completed or cancelled.
     */
    public enum ReliabilityCompletionStatus implements MetricParameter {

        /**
         * The download entered the {@link com.amazon.avod.userdownload.CachingState#DOWNLOAD_COMPLETE} state.
         */
        COMPLETE("Complete"),

        /**
         * The download was requested to be removed before it entered the
         * {@link com.amazon.avod.userdownload.CachingState#DOWNLOAD_COMPLETE} state.
         */
        CANCEL("Cancel");

        private final String mReportableName;

        /**
         * Not null-checked; every constant passes a literal.
         */
        private ReliabilityCompletionStatus(@Nonnull final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mReportableName;
        }
    }
}
