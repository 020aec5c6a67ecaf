/*
 * Turns download lifecycle events into two kinds of output: counter, duration and quantized
 * metrics, which are reported at once on the caller's thread through ValidatedCounterMetricBuilder
 * and Profiler, and QoS events, which are wrapped in Runnables and handed to the executor. Each
 * queued Runnable blocks on the initialization latch until initialize supplies the
 * ClientDownloadEventReporter, so events raised before that are held on executor threads rather
 * than lost. Per-download QoS events go through reportDownloadQos into queueMetric, which drops
 * any subtype on the configured blacklist. The three helpers getGenericTypes, getTypes and
 * getLatencyTypeList supply the per-download dimensions for the metrics.
 * reportDownloadStateTransition is the main dispatcher: it picks completion, fix, error, break or
 * delete reporting and then may end reliability or passive-availability tracking. The static
 * Charon methods use no instance state and need no initialization.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.pmet.CharonMetrics;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.QuantizedMetric;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.readynow.ReportState;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reports PMETs and QoS events related to download events. QoS events are delivered through the
 * {@link ClientDownloadEventReporter} on a separate executor once this reporter is initialized.
 */
@ThreadSafe
public class UserDownloadEventReporter {
    /**
     * Supplies the metric name prefix and the delivery type for a download; both are read on every
     * report that needs them.
     */
    private final DownloadReporterHelper mDownloadReporterHelper;
    /**
     * Maps a download's owning package name to the OwningApplication used as a metric dimension;
     * the lookup is repeated on each getGenericTypes or getTypes call.
     */
    private final AppUidManager mAppUidManager;
    /**
     * Used only to get the current household user, which every per-download QoS note is rendered
     * for.
     */
    private final AndroidIdentity mIdentity;
    /**
     * Source of the QoS subtype blacklist, the automatic-retry limit and the availability baseline
     * timestamp; each is read at report time, so config changes take effect on the next report.
     */
    private final DownloadQueueConfig mDownloadQueueConfig;
    /**
     * Queried on every getConnectivityParameter call, so the ONLINE/OFFLINE dimension reflects the
     * network at the moment of reporting, not at construction.
     */
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Assigned only in initialize and read only by the queued Runnables after their latch wait
     * returns; code outside those Runnables must not dereference it, since it stays null until
     * initialize runs.
     */
    ClientDownloadEventReporter mDownloadQosReporter;

    /**
     * Runs every queued QoS Runnable; because each one waits on the latch, tasks submitted before
     * initialize occupy executor threads until initialization completes.
     */
    private final ExecutorService mExecutorService;
    /**
     * Guards mDownloadQosReporter: initialize starts and completes it, and the Runnables wait on
     * it before touching the reporter.
     */
    final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Production constructor; it builds the DownloadReporterHelper from the same AppUidManager, so
     * both share one package-to-application mapping.
     */
    public UserDownloadEventReporter(@Nonnull final AppUidManager appUidManager,
                                     @Nonnull final AndroidIdentity identity,
                                     @Nonnull final DownloadQueueConfig downloadQueueConfig,
                                     @Nonnull final NetworkConnectionManager networkConnectionManager,
                                     @Nonnull final ExecutorService executorService) {
        // Delegates so that the null checks and field assignments live in one constructor.
        this(new DownloadReporterHelper(appUidManager), appUidManager, identity, downloadQueueConfig, networkConnectionManager, executorService);
    }

    /**
     * Accepts an injected helper; every argument is null-checked, and a null throws
     * NullPointerException naming the parameter before any field is set.
     */
    @VisibleForTesting
    public UserDownloadEventReporter(@Nonnull final DownloadReporterHelper downloadReporterHelper,
                                     @Nonnull final AppUidManager appUidManager,
                                     @Nonnull final AndroidIdentity identity,
                                     @Nonnull final DownloadQueueConfig downloadQueueConfig,
                                     @Nonnull final NetworkConnectionManager networkConnectionManager,
                                     @Nonnull final ExecutorService executorService){
        mDownloadReporterHelper = Preconditions.checkNotNull(downloadReporterHelper, "downloadReporterHelper");
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDownloadQueueConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    /**
     * ONLINE only when the network reports full access; limited access counts as OFFLINE, the same
     * as no connection.
     */
    private MetricParameter getConnectivityParameter() {
        return mNetworkConnectionManager.getNetworkInfo().hasFullNetworkAccess()
                ? DownloadMetrics.ClientMode.ONLINE
                : DownloadMetrics.ClientMode.OFFLINE;
    }

    /**
     * Value parameters attached to most download counters, in this order: storage location,
     * download type, quality and owning application. Each call repeats the owning-application
     * lookup.
     */
    private ImmutableList<MetricParameter> getGenericTypes(@Nonnull final UserDownload download) {
        final OwningApplication app = mAppUidManager.getApplicationFromPackage(download.getOwningAppPackageName());

        // Guava's ImmutableList.of rejects null elements, so a download with a null location, type
        // or quality, or an unmapped application returned as null, throws here.
        return ImmutableList.of(
                download.getUserDownloadLocation(),
                download.getType(),
                download.getDownloadQuality(),
                app);
    }

    /**
     * String type list for DurationMetric and QuantizedMetric, which take strings rather than
     * MetricParameters; a download with quality HD yields "Quality:HD" as the last entry, after
     * "Metric", the location and the type, and the owning application is not included.
     */
    private ImmutableList<String> getLatencyTypeList(@Nonnull final UserDownload download) {
        return ImmutableList.of("Metric",
                String.format("Location:%s", download.getUserDownloadLocation().getPersistenceName()),
                String.format("Type:%s", download.getType().getPersistenceName()),
                String.format("Quality:%s", download.getDownloadQuality().name()));
    }

    /**
     * Dimension groups for metrics formatted through DownloadMetrics.format: an empty group first,
     * then one single-element group each for location, type, quality and owning application.
     */
    private ImmutableList<ImmutableList<MetricParameter>> getTypes(@Nonnull final UserDownload download) {
        final OwningApplication app = mAppUidManager.getApplicationFromPackage(download.getOwningAppPackageName());

        final ImmutableList.Builder<ImmutableList<MetricParameter>> builder = new ImmutableList.Builder<>();

        builder.add(ImmutableList.of());
        builder.add(ImmutableList.of(download.getUserDownloadLocation()));
        builder.add(ImmutableList.of(download.getType()));
        builder.add(ImmutableList.of(download.getDownloadQuality()));
        builder.add(ImmutableList.of(app));

        return builder.build();
    }

    /**
     * Queues an event that is not tied to any download; unlike queueMetric, it does not consult
     * the subtype blacklist.
     */
    private void queueInformationMetric(@Nonnull final String metricName,
                                        @Nonnull final String message) {
        mExecutorService.execute(new ReportInformationMetric(metricName, message));
    }

    /**
     * Last step before the executor for every download QoS event and for orphaned-file events; the
     * blacklist check runs on the caller's thread, so a suppressed subtype never reaches the
     * executor or the latch.
     */
    private void queueMetric(@Nonnull final String titleId,
                             @Nullable final String sessionId,
                             @Nonnull final File storagePath,
                             @Nullable final String deliveryType,
                             @Nonnull final String subtype,
                             @Nonnull final String metricMessage,
                             @Nullable final String cqmMessage,
                             final int warningType) {
        // Exact string match on the subtype; a blacklisted event is logged locally and dropped,
        // with no retry.
        if (mDownloadQueueConfig.getQosReportingEventSubtypeBlacklist().contains(subtype)) {
            DLog.logf("DWNLD %s: suppressing reporting for event_subtype=%s",
                UserDownloadEventReporter.class.getSimpleName(), subtype);
        } else {
            // Fields are captured into the Runnable now, so later changes to the caller's objects
            // do not alter what is reported.
            mExecutorService.execute(new ReportMetric(subtype, titleId, sessionId, storagePath, deliveryType, metricMessage, cqmMessage, warningType));
        }
    }

    /**
     * Shared by the retry success and failure entry points. For a limit of 3, attempt 2 with
     * success gives the note prefix "AutomaticDownloadRetry:Success:2", and attempt 4 with failure
     * gives "AutomaticDownloadRetry:Failure:ExceededMaxRetry". Attempt 3 still prints "3", because
     * the limit itself is inclusive.
     */
    private void reportAutomaticRetryInternal(@Nonnull final UserDownload download,
                                              @Nullable final MediaErrorCode mediaErrorCode,
                                              @Positive final int retryAttempt,
                                              final boolean isSuccess) {
        // A failure must carry an error code because its reportable string becomes the QoS error
        // message below; violating this throws IllegalStateException before anything is reported.
        Preconditions.checkState(isSuccess || (!isSuccess && mediaErrorCode != null));
        final int maxRetryLimitInclusive = mDownloadQueueConfig.getErroredDownloadMaxRetryAttempts();
        final boolean exceededMaxRetryLimingExclusive = retryAttempt > maxRetryLimitInclusive;

        final String retryStatus = String.format("AutomaticDownloadRetry:%s:%s",
                isSuccess ? "Success" : "Failure",
                exceededMaxRetryLimingExclusive ? "ExceededMaxRetry" : String.valueOf(retryAttempt));
        // Success has no error text, so the QoS event goes out without an error message.
        final String mediaErrorMessage = isSuccess ? null : mediaErrorCode.toReportableString();

        // The QoS event is queued before the counter is reported, and both outcomes use warning
        // type 0.
        reportDownloadQos(
                download,
                "AutomaticRetry",
                String.format("%s download: %s", retryStatus, download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())),
                mediaErrorMessage,
                0);

        final Result result = isSuccess ? Result.Success : Result.Failure;

        // Bounded by 0 and the configured limit, with ExceededMaxRetry as the out-of-range label,
        // matching the bucket used in retryStatus above.
        final ReportableInteger retryAttemptReportable = new ReportableInteger(
                retryAttempt,
                0,
                maxRetryLimitInclusive,
                "ExceededMaxRetry");

        // The counter name is result, colon, attempt bucket, and the per-download dimensions are
        // attached as values.
        new ValidatedCounterMetricBuilder(DownloadMetrics.AUTOMATIC_RETRY)
                .addNameParameters(ImmutableList.of(result, Separator.COLON,
                                                    retryAttemptReportable))
                .addValueParameters(getGenericTypes(download))
                .report();
    }

    /**
     * Reports a Charon sync error.
     */
    public static void reportCharonSyncErrorPmet(@Nonnull final CharonSyncErrorType errorType)
    {
        // Static and independent of initialization; a null type throws NullPointerException before
        // any counter is built.
        Preconditions.checkNotNull(errorType, "errorType");

        // The skipping type alone forms the name suffix; no value dimensions are attached.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_ERROR)
                .addNameParameter(errorType)
                .report();
    }

    /**
     * Reports the failure of the Charon Sync Service to complete.
     */
    public static void reportCharonSyncServiceFailurePmet(@Nonnull final CharonSyncErrorType errorType)
    {
        // A service failure is counted with a Failure:errorType name, unlike
        // reportCharonSyncErrorPmet, which uses the error type alone.
        Preconditions.checkNotNull(errorType, "errorType");

        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_SERVICE_FAILURE)
                .addNameParameters(ImmutableList.of(Result.Failure, Separator.COLON, errorType))
                .report();
    }

    /**
     * Reports the successful completion of the Charon Sync Service.
     */
    public static void reportCharonSyncServiceSuccessPmet()
    {
        // Fixed name of Success only; no QoS event is produced by any of the static Charon
        // reports.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_SERVICE_SUCCESS)
                .addNameParameters(ImmutableList.of(Result.Success))
                .report();
    }

    /**
     * Reports when Charon Sync is skipping.
     */
    public static void reportCharonSyncSkippingPmet(@Nonnull final CharonMetrics.CharonSyncSkippingType skippingType) {
        // Rejects a null skipping type before building the counter.
        Preconditions.checkNotNull(skippingType, "skippingType");

        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_SKIPPING)
                .addNameParameter(skippingType)
                .report();
    }

    /**
     * Each call produces two outputs: a timer metric and a queued QoS note under eventSubtype.
     * With prefix P and subtype "TimeToDownload:Queued", the metric name is
     * "PTimeToDownload:Queued", and the note reads "PTimeToDownload:Queued=5000 (ms)" for 5000.
     */
    private void reportDownloadLatency(@Nonnull final UserDownload download,
                                       @Nonnull final String latencySubtype,
                                       @Nonnegative final long latencyDurationMs,
                                       @Nonnull final String eventSubtype) {
        // The prefix is concatenated with no separator, so any separator must already be part of
        // either the prefix or the subtype.
        final String metricName = mDownloadReporterHelper.getMetricNamePrefix(download).concat(latencySubtype);
        final DurationMetric durationMetric = new DurationMetric(metricName, getLatencyTypeList(download), latencyDurationMs);
        Profiler.reportTimerMetric(durationMetric);

        reportDownloadQos(
                download,
                eventSubtype,
                String.format("%s=%s (ms)", metricName, latencyDurationMs));
    }

    /**
     * Convenience form with no error message and warning type 0.
     */
    private void reportDownloadQos(@Nonnull final UserDownload download,
                                   @Nonnull final String eventSubtype,
                                   @Nonnull final String metricMessage) {
        reportDownloadQos(
                download,
                eventSubtype,
                metricMessage,
                null,
                0);
    }

    /**
     * Central per-download QoS path: it pulls the title id, the session id (null when absent), the
     * storage path and the delivery type's reporting name from the download, then hands them to
     * queueMetric.
     */
    private void reportDownloadQos(@Nonnull final UserDownload download,
                                   @Nonnull final String eventSubtype,
                                   @Nonnull final String metricMessage,
                                   @Nullable final String cqmMessage,
                                   @Nonnegative final int warningType) {
        // The length is measured on the note as passed in; the Runnable later lowercases it before
        // delivery.
        final int messageLength = metricMessage.length();
        // Long QoS notes are tracked: 475+ characters warns, 500+ exceeds the limit
        if (messageLength >= 475) {
            final String reportingContext = messageLength >= 500
                    ? "Exceeded"
                    : "Warning";
            // The counter value is the note length itself, so a 480-character note adds 480 under
            // the Warning name. This happens before queueMetric, so long notes are counted even
            // for blacklisted subtypes.
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    String.format("DownloadQoSNoteLength:%s:%s", reportingContext, eventSubtype),
                    messageLength));
        }
        // A null delivery type from the helper would throw here before queuing, because
        // getReportingName is called on it directly.
        queueMetric(
                download.getAsin(),
                download.getSessionId().orNull(),
                download.getStoragePath(),
                mDownloadReporterHelper.getDeliveryType(download).getReportingName(),
                eventSubtype,
                metricMessage,
                cqmMessage,
                warningType);
    }

    /**
     * The name is action, colon, result, colon, error code. An absent code falls back to
     * DOWNLOAD_UNKNOWN_ERROR, so the name always has all three segments.
     */
    private void reportDownloadSyncFailureMetric(@Nonnull final UserDownload download,
                                                 @Nonnull final DownloadSyncType downloadSyncAction,
                                                 @Nonnull final Result result,
                                                 @Nonnull final Optional<MetricParameter> maybeErrorCode) {
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SYNC_WITH_ERROR_CODE)
                .addNameParameter(downloadSyncAction)
                .addNameParameter(Separator.COLON)
                .addNameParameter(result)
                .addNameParameter(Separator.COLON)
                .addNameParameter(maybeErrorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR))
                .addValueParameters(getGenericTypes(download))
                .report();
    }

    /**
     * Same shape as the failure metric minus the error segment; this is used for Success and
     * UpToDate results.
     */
    private void reportDownloadSyncMetric(@Nonnull final UserDownload download,
                                          @Nonnull final DownloadSyncType downloadSyncAction,
                                          @Nonnull final Result result) {
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SYNC)
                .addNameParameter(downloadSyncAction)
                .addNameParameter(Separator.COLON)
                .addNameParameter(result)
                .addValueParameters(getGenericTypes(download))
                .report();
    }

    /**
     * Reports a new sync workflow
     */
    public static void reportDownloadSyncTriggerPmet(@Nonnull final SyncTrigger syncTrigger)
    {
        // Static, so it can be reported before any instance exists.
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SYNC_TRIGGER)
                .addNameParameters(ImmutableList.of(syncTrigger))
                .report();
    }

    /**
     * Reports six latencies and an optional speed ratio. With active 60000, inactive 20000,
     * disabled 0 and queued 5000, Execution is 80000 and Total is 85000. Each latency also queues
     * one QoS event, so a reported download produces six events under TimeToDownload or
     * TimeToDelete.
     */
    private void reportDownloadTimeMetrics(@Nonnull final UserDownload download,
                                           final boolean isDeleteAction) {
        final UserDownload.TimeToDownloadMetrics timeToDownloadMetrics = download.getTimeToDownloadMetrics();

        final long executionActiveMs = timeToDownloadMetrics.getExecutionActiveDurationMs();
        final long executionInactiveMs = timeToDownloadMetrics.getExecutionInactiveDurationMs();
        final long executionDisabledMs = timeToDownloadMetrics.getExecutionDisabledDurationMs();
        // The execution total is derived from its three components rather than read separately, so
        // Execution always equals their sum.
        final long executionElapsedMs = executionActiveMs + executionInactiveMs + executionDisabledMs;
        final long queuedElapsedMs = timeToDownloadMetrics.getQueuedDurationMs();

        // Skips only when nothing was timed; if either total is nonzero, all six latencies are
        // reported, including any zero components.
        if (executionElapsedMs == 0 && queuedElapsedMs == 0) {
            return;
        }

        // Uses the actual runtime when known and otherwise falls back to the title metadata
        // runtime; the result is the speed's denominator.
        final long myRunTimeInMs = download.getActualRuntimeInMs().or(download.getTitleMetadata().getRuntime());
        // Chooses both the metric name stem and the QoS subtype, so deletes and downloads are
        // reported under separate names.
        final String reportableEventType = isDeleteAction ? "TimeToDelete" : "TimeToDownload";

        reportDownloadLatency(download, String.format("%s:Execution:Active", reportableEventType), executionActiveMs, reportableEventType);
        reportDownloadLatency(download, String.format("%s:Execution:Inactive", reportableEventType), executionInactiveMs, reportableEventType);
        reportDownloadLatency(download, String.format("%s:Execution:Disabled", reportableEventType), executionDisabledMs, reportableEventType);
        reportDownloadLatency(download, String.format("%s:Execution", reportableEventType), executionElapsedMs, reportableEventType);
        reportDownloadLatency(download, String.format("%s:Queued", reportableEventType), queuedElapsedMs, reportableEventType);
        reportDownloadLatency(download, String.format("%s:Total", reportableEventType), executionElapsedMs + queuedElapsedMs, reportableEventType);

        // Guards the division: with double arithmetic a zero runtime would yield Infinity or NaN
        // instead of throwing. With active 60000 and runtime 3000000, the ratio is 0.02, passed
        // with 1000L as the last argument.
        if (myRunTimeInMs != 0) {
            final QuantizedMetric speed = new QuantizedMetric(
                    String.format(
                            "%s%sSpeed",
                            mDownloadReporterHelper.getMetricNamePrefix(download),
                            reportableEventType),
                    getLatencyTypeList(download),
                    (1.0 * executionActiveMs / (1.0 * myRunTimeInMs)),
                    1000L
            );
            Profiler.reportTimerMetric(speed);
        }
    }

    /**
     * The increment lets one report add a whole accumulated tally; a tally of 5 adds 5, and 0
     * still reports with an increment of 0.
     */
    private void reportPassiveAvailabilityCounterPmet(@Nonnull final UserDownload download,
                                                      @Nonnull final DownloadMetrics.AvailabilityReportType availabilityReportType,
                                                      @Nonnull final DownloadMetrics.ErrorStatusResult errorStatus,
                                                      final int incrementValue) {
        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_AVAILABILITY)
                .addNameParameter(availabilityReportType)
                .addNameParameter(errorStatus)
                .addValueParameter(getConnectivityParameter())
                .addValueParameters(getGenericTypes(download))
                .setIncrementValue(incrementValue)
                .report();
    }

    /**
     * Ends passive-availability tracking. It first emits the baseline metrics through the public
     * method, which throws IllegalArgumentException unless the furthest milestone is COMPLETED,
     * then reports the final counters, rates and QoS note.
     */
    private void reportPassiveAvailabilityFinalMetrics(@Nonnull final UserDownload download,
                                                       @Nonnull final Optional<MediaErrorCode> endingErrorReason) {
        // Despite the name, the value is passed on and subtracted from System.currentTimeMillis in
        // the baseline report, so it acts as the last-update timestamp.
        final long msSinceLastBaseline = mDownloadQueueConfig.getAvailabilityBaselineTtlConfig().getLastUpdatedMillis();
        reportPassiveAvailabilityBaselineMetrics(download, endingErrorReason, msSinceLastBaseline);

        // The counters and rates below come from the metrics returned here, not from
        // download.getErrorKPIMetrics(), so they reflect the state after a new baseline is
        // started.
        final UserDownload.ErrorKPIMetrics errorKPIMetrics = ErrorKPIMetricsTransitions.startNewBaseline(
                download.getErrorKPIMetrics());

        final DownloadMetrics.AvailabilityReportType availabilityReportType = DownloadMetrics.AvailabilityReportType.FINAL;

        // The four counters below share the FINAL type and differ only in error status; each adds
        // its own tally.
        reportPassiveAvailabilityCounterPmet(
                download,
                availabilityReportType,
                DownloadMetrics.ErrorStatusResult.NO_ERRORS,
                errorKPIMetrics.getTimesAvailableWithoutErrors());

        reportPassiveAvailabilityCounterPmet(
                download,
                availabilityReportType,
                DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS,
                errorKPIMetrics.getTimesUnavailableWithUnexpectedErrors());

        reportPassiveAvailabilityCounterPmet(
                download,
                availabilityReportType,
                DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS,
                errorKPIMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors());

        reportPassiveAvailabilityCounterPmet(
                download,
                availabilityReportType,
                DownloadMetrics.ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS,
                errorKPIMetrics.getTimesUnavailableWithByDesignErrors());

        // The two rates are reported only when present; an absent rate is skipped silently.
        reportPassiveAvailabilityRatePmet(
                download,
                DownloadMetrics.AvailabilityType.UNEXPECTED_ERRORS_ONLY,
                errorKPIMetrics.availabilityUnexpectedErrorsOnly());

        reportPassiveAvailabilityRatePmet(
                download,
                DownloadMetrics.AvailabilityType.ALL_ERROR_TYPES,
                errorKPIMetrics.availabilityAllErrorTypes());
        // The note combines report type, availability, total errors and the download; if it
        // reaches 475 characters, reportDownloadQos counts its length.
        reportDownloadQos(download, "Availability:Passive:Final",
                String.format("%s avail: %s errs: %s download: %s",
                        availabilityReportType.toReportableString(),
                        errorKPIMetrics.availabilityAsQosNote(),
                        errorKPIMetrics.totalErrorsAsQosNote(),
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Borrows the formatted name and type list from the SOFTWARE_AVAILABILITY_RATE counter
     * definition, using getTypes groups, then reports the rate as a QuantizedMetric with 100000L
     * as the last argument.
     */
    private void reportPassiveAvailabilityRatePmet(@Nonnull final UserDownload download,
                                                   @Nonnull final DownloadMetrics.AvailabilityType availabilityType,
                                                   @Nonnull final Optional<Float> availabilityRate) {
        if (availabilityRate.isPresent()) {
            final CounterMetric counterMetric = DownloadMetrics.SOFTWARE_AVAILABILITY_RATE.format(
                    ImmutableList.of(availabilityType),
                    getTypes(download));

            Profiler.reportTimerMetric(new QuantizedMetric(
                    counterMetric.getName(),
                    counterMetric.getTypeList(),
                    availabilityRate.get().floatValue(),
                    100000L));
        }
    }

    /**
     * Ends reliability tracking. Completion status is COMPLETE only when the download reached
     * DOWNLOADED; any other ending is CANCEL.
     */
    private void reportReliabilityMetrics(@Nonnull final UserDownload download,
                                          @Nonnull final Optional<MediaErrorCode> endingErrorReason,
                                          final boolean wasSuccessfulDownload) {
        final DownloadMetrics.ReliabilityCompletionStatus completionStatus = wasSuccessfulDownload
                ? DownloadMetrics.ReliabilityCompletionStatus.COMPLETE
                : DownloadMetrics.ReliabilityCompletionStatus.CANCEL;

        final UserDownload.ErrorKPIMetrics errorKPIMetrics = download.getErrorKPIMetrics();
        // Status is taken from errors since the baseline, so errors from before the baseline do
        // not affect this report.
        final DownloadMetrics.ErrorStatusResult errorStatusResult = errorKPIMetrics.getStatusSinceBaseline();

        // First counter: completion status followed by error status, with the per-download
        // dimensions attached.
        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_RELIABILITY)
                .addNameParameter(completionStatus)
                .addNameParameter(errorStatusResult)
                .addValueParameters(getGenericTypes(download))
                .report();

        // Buckets the error count since baseline; the bucket prefixes the breakdown counter name.
        final DownloadMetrics.ErrorKPIBreakdownType breakdown =
                DownloadMetrics.ErrorKPIBreakdownType.fromErrorCount(errorKPIMetrics.getErrorCountSinceBaseline());
        // With no ending error, NO_SEPARATOR takes the error's place in the name parameters.
        final MetricParameter error = endingErrorReason.isPresent() ? endingErrorReason.get() : Separator.NO_SEPARATOR;

        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_RELIABILITY_BREAKDOWN)
                .addNameParameter(breakdown)
                .addNameParameter(Separator.COLON)
                .addNameParameter(error)
                .addValueParameters(getGenericTypes(download))
                .report();

        // Completion and status strings are joined with no space between them in the note.
        reportDownloadQos(download, "Reliability",
                String.format("%s%s errs: %s download: %s",
                        completionStatus.toReportableString(),
                        errorStatusResult.toReportableString(),
                        errorKPIMetrics.baselineErrorsAsQosNote(),
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Must run before any queued QoS event can be delivered; the reporter is assigned between
     * start and complete, so waiting Runnables proceed only once it is set.
     */
    public void initialize(@Nonnull final ClientDownloadEventReporter packageReporter) {
        // The latch is started with a 30-second argument before the reporter is assigned.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        // A null reporter throws here, after the latch is started but before it is completed.
        mDownloadQosReporter = Preconditions.checkNotNull(packageReporter, "downloadEventReporter");
        mInitializationLatch.complete();
    }

    /**
     * Reports the playback availability of a download.
     *
     * @param download The download that the playback attempt used.
     * @param endingErrorReason The error that was encountered in this playback attempt.
     */
    public void reportActiveAvailabilityMetric(@Nonnull final UserDownload download,
                        @Nonnull final Optional<MediaErrorCode> endingErrorReason) {
        // Both arguments are checked before any metric is built; the message for endingErrorReason
        // is "errorCode".
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(endingErrorReason, "errorCode");

        // The same milestone feeds the counter name, the breakdown name and the QoS note.
        final ProgressMilestone progressMilestone = download.getProgressMilestone();

        // Any present error counts as unexpected here; by-design errors are not distinguished on
        // the playback path.
        final DownloadMetrics.ErrorStatusResult errorStatus = endingErrorReason.isPresent()
                ? DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS
                : DownloadMetrics.ErrorStatusResult.NO_ERRORS;

        // A fixed warning type of 2 for any error, unlike the error-state and baseline paths,
        // which ask ErrorCategorization for a severity.
        final int qosWarningValue = endingErrorReason.isPresent() ? 2 : 0;

        // Counter name: milestone then error status, with connectivity and the per-download
        // dimensions as values.
        new ValidatedCounterMetricBuilder(DownloadMetrics.ACTIVE_AVAILABILITY)
                .addNameParameter(progressMilestone)
                .addNameParameter(errorStatus)
                .addValueParameter(getConnectivityParameter())
                .addValueParameters(getGenericTypes(download))
                .report();

        final MetricParameter error = endingErrorReason.isPresent() ? endingErrorReason.get() : Separator.NO_SEPARATOR;
        // A playback attempt ends with at most one error, so the breakdown is SINGLE_ERROR or
        // NO_ERRORS rather than being derived from a count.
        final DownloadMetrics.ErrorKPIBreakdownType breakdown = endingErrorReason.isPresent()
                ? DownloadMetrics.ErrorKPIBreakdownType.SINGLE_ERROR
                : DownloadMetrics.ErrorKPIBreakdownType.NO_ERRORS;

        // Name: breakdown, colon, milestone, colon, error (or NO_SEPARATOR), with connectivity
        // placed ahead of the per-download dimensions.
        new ValidatedCounterMetricBuilder(DownloadMetrics.ACTIVE_AVAILABILITY_BREAKDOWN)
                .addNameParameter(breakdown)
                .addNameParameter(Separator.COLON)
                .addNameParameter(progressMilestone)
                .addNameParameter(Separator.COLON)
                .addNameParameter(error)
                .addValueParameter(getConnectivityParameter())
                .addValueParameters(getGenericTypes(download))
                .report();

        // The note reads "milestone_status download@playstart: …", and the error's reportable
        // string is passed as the error message when present.
        reportDownloadQos(
                download,
                "Availability:Active",
                String.format("%s_%s download@playstart: %s",
                        progressMilestone.toReportableString(),
                        errorStatus.toReportableString(),
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())),
                endingErrorReason.isPresent() ? endingErrorReason.get().toReportableString() : null,
                qosWarningValue);
    }

    /**
     * Reports when a retry attempt fails.
     *
     * @param download The download with a failed retry attempt.
     * @param mediaErrorCode The media error that broke the download this time.
     * @param retryAttempt The provided download's current retry attempt.
     */
    public void reportAutomaticRetryFailure(@Nonnull final UserDownload download,
                                            @Nonnull final MediaErrorCode mediaErrorCode,
                                            @Positive final int retryAttempt) {
        // Checks run here rather than in reportAutomaticRetryInternal, so callers get a
        // NullPointerException or a positivity failure before anything is reported.
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        // Rejects zero and negatives, matching the @Positive contract of the internal method.
        Preconditions2.checkPositive(retryAttempt, "retryAttempt");

        // false selects the failure branch, which requires the error code already checked above.
        reportAutomaticRetryInternal(download, mediaErrorCode, retryAttempt, false);
    }

    /**
     * Reports when an automatic retry is successful.
     *
     * @param download The download that automatically retried successfully.
     * @param retryAttempt The provided download's current retry attempt.
     */
    public void reportAutomaticRetrySuccess(@Nonnull final UserDownload download,
                                            @Positive final int retryAttempt) {
        Preconditions.checkNotNull(download, "download");
        // Zero or negative attempts are rejected before reporting.
        Preconditions2.checkPositive(retryAttempt, "retryAttempt");

        // The null error code is allowed only because isSuccess is true; see the state check in
        // reportAutomaticRetryInternal.
        reportAutomaticRetryInternal(download, null, retryAttempt, true);
    }

    /**
     * Reports the failure of persisting a UserDownload.
     *
     * @param download The download whose persistence failed.
     * @param errorMessage Optional message about the reason for failure.
     */
    public void reportDownloadPersistenceFailure(@Nonnull final UserDownload download,
                                                 @Nullable final String errorMessage) {
        // errorMessage may be null; it goes into the QoS event as the error message.
        Preconditions.checkNotNull(download, "download");

        // Reported under the ErrorCondition subtype, so blacklisting that subtype also suppresses
        // these events.
        reportDownloadQos(
                download,
                "ErrorCondition",
                String.format(
                        "Persistence failure, %s",
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())),
                errorMessage,
                0);

        // No name parameters: persistence failures are distinguished only by the per-download
        // dimensions.
        final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(DownloadMetrics.PERSISTENCE_FAILED);

        builder.addValueParameters(getGenericTypes(download));

        builder.report();
    }

    /**
     * Reports the download playback of a {@link UserDownload}.
     *
     * @param download The downloaded that is being played.
     */
    public void reportDownloadPlayback(@Nonnull final UserDownload download) {
        // The counter adds connectivity and the title's content type ahead of the per-download
        // dimensions.
        Preconditions.checkNotNull(download, "download");

        final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_PLAYBACK);

        builder.addValueParameter(getConnectivityParameter())
                .addValueParameter(download.getTitleMetadata().getContentType())
                .addValueParameters(getGenericTypes(download));

        builder.report();

        // The milestone is formatted with %s, so its toString appears in the note rather than
        // toReportableString.
        reportDownloadQos(
                download,
                "DownloadPlayback",
                String.format("%s %s", download.getProgressMilestone(), download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Report that a download is ready to play.
     *
     * @param download The {@link UserDownload} that is ready to watch.
     */
    public void reportDownloadReadyToWatch(@Nonnull final UserDownload download)  {
        // Counter first, then a QoS note, both using the per-download dimensions.
        Preconditions.checkNotNull(download, "download");

        final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(DownloadMetrics.READY_TO_WATCH);

        builder.addValueParameters(getGenericTypes(download));

        builder.report();

        reportDownloadQos(
                download,
                "ReadyToWatch",
                String.format("The following download is ready to watch, %s",
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Reports a state transition of a {@link UserDownload}. This method encapsulates state transition-specific
     * metrics.
     *
     * @param downloadBefore The download before the transition.
     * @param downloadAfter The download after the transition.
     */
    public void reportDownloadStateTransition(@Nonnull final UserDownload downloadBefore,
                                              @Nonnull final UserDownload downloadAfter) {
        // Both snapshots are required: states and milestones are compared across them, while most
        // reporting uses downloadAfter.
        Preconditions.checkNotNull(downloadBefore, "downloadBefore");
        Preconditions.checkNotNull(downloadAfter, "downloadAfter");

        final UserDownloadState oldState = downloadBefore.getState();
        final UserDownloadState newState = downloadAfter.getState();

        final String message = String.format(
                "State Transition From %s To %s, Download: %s",
                oldState,
                newState,
                downloadAfter.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        // Every transition, including ones with no branch below, first queues an
        // InternalStateTransition event with the shared message.
        reportDownloadQos(downloadAfter, "InternalStateTransition", message);

        // Read once and used by both the DOWNLOADED and ERROR branches to report the retry
        // outcome.
        final Optional<Integer> retryAttemptOp = downloadAfter.getRetryAttempt();

        // Only DOWNLOADED, ERROR and DELETED get state-specific metrics; other new states produce
        // only the transition event and the tracking checks at the end.
        if (newState == UserDownloadState.DOWNLOADED) {
            final DownloadMetrics downloadMetric;

            /*
             * If a download had previously reached COMPLETED and is DOWNLOADED again, it was fixed.
             * Otherwise the download has just completed.
             */
            if (downloadBefore.getFurthestMilestone() != ProgressMilestone.COMPLETED) {
                downloadMetric = DownloadMetrics.DOWNLOAD_COMPLETE;

                final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(downloadMetric).addValueParameters(getGenericTypes(downloadAfter));
                builder.report();

                reportDownloadQos(downloadAfter, "Completed", message);
                // Time-to-download metrics are reported only on first completion, not when a
                // previously completed download is fixed.
                reportDownloadTimeMetrics(downloadAfter, false);
            } else {
                downloadMetric = DownloadMetrics.DOWNLOAD_FIXED;

                final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(downloadMetric)
                        .addValueParameters(getGenericTypes(downloadAfter));
                builder.report();

                reportDownloadQos(downloadAfter, "Fixed", message);
            }

            // A present retry attempt is reported as a success after the completion or fix; a
            // value of zero or less would fail the positivity check in
            // reportAutomaticRetrySuccess.
            if (retryAttemptOp.isPresent()) {
                reportAutomaticRetrySuccess(downloadAfter, retryAttemptOp.get());
            }
        } else if (newState == UserDownloadState.ERROR) {
            // An absent error code becomes DOWNLOAD_UNKNOWN_ERROR, so the counter name, QoS
            // message and QA log always carry a code.
            final MediaErrorCode errorCode = downloadAfter.getErrorCode().or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);
            /*
             * A download that had reached the COMPLETED milestone and now goes to ERROR is reported as broken.
             * Otherwise it is a normal download erroring.
             */
            final DownloadMetrics downloadMetric;

            final String reportableState;

            // Broken versus errored is decided from downloadAfter's furthest milestone.
            boolean isBroken = downloadAfter.getFurthestMilestone() == ProgressMilestone.COMPLETED;

            if (isBroken) {
                downloadMetric = DownloadMetrics.DOWNLOAD_BROKEN;
                reportableState = "Broken";
            } else {
                downloadMetric = DownloadMetrics.DOWNLOAD_ERROR;
                reportableState = "Errored";
            }

            // The error code is the counter's name parameter, so each code gets its own counter
            // under DOWNLOAD_BROKEN or DOWNLOAD_ERROR.
            final ValidatedCounterMetricBuilder builder =
                    new ValidatedCounterMetricBuilder(downloadMetric)
                            .addNameParameter(errorCode)
                            .addValueParameters(getGenericTypes(downloadAfter));

            builder.report();

            // The QoS warning type comes from ErrorCategorization based on the furthest milestone
            // and the code, rather than being fixed.
            reportDownloadQos(
                    downloadAfter,
                    reportableState,
                    message,
                    errorCode.toReportableString(),
                    ErrorCategorization.getErrorSeverity(downloadAfter.getFurthestMilestone(), errorCode));

            // Formats the same DownloadMetrics value with the error code and getTypes groups to
            // get the name recorded in the QA log.
            final String metricName = downloadMetric.format(ImmutableList.of(errorCode), getTypes(downloadAfter)).getName();

            QALog.newQALog(QALog.QAEvent.DOWNLOAD_ERROR)
                    .addMetric(QALog.QAMetric.TITLE_ID, downloadAfter.getAsin())
                    .addMetric(QALog.QAMetric.ERROR_CODE, errorCode)
                    .addMetric(QALog.QAMetric.METRIC, metricName)
                    .send();

            // Retry failure is reported with the resolved code, so an absent code is reported as
            // DOWNLOAD_UNKNOWN_ERROR.
            if (retryAttemptOp.isPresent()) {
                reportAutomaticRetryFailure(downloadAfter, errorCode, retryAttemptOp.get());
            }
        } else if (newState == UserDownloadState.DELETED) {
            // Deletion reuses the time metrics under TimeToDelete names; nothing is reported if no
            // time was recorded.
            reportDownloadTimeMetrics(downloadAfter, true);
        }

        // At most one tracking report per transition, with reliability checked first; both use
        // downloadBefore's persisted error code as the ending reason, not the new error code.
        if (ErrorKPIMetricsTransitions.shouldEndReliabilityTracking(downloadBefore, newState)) {
            reportReliabilityMetrics(downloadAfter, downloadBefore.getPersistedErrorCode(),
                    newState == UserDownloadState.DOWNLOADED);
        } else if (ErrorKPIMetricsTransitions.shouldEndAvailabilityTracking(downloadBefore, newState)) {
            // Final availability depends on the baseline report, which throws
            // IllegalArgumentException unless downloadAfter's furthest milestone is COMPLETED.
            reportPassiveAvailabilityFinalMetrics(downloadAfter, downloadBefore.getPersistedErrorCode());
        }
    }

    /**
     * Reports a failed synchronization attempt.
     *
     * @param download The source of the command that produced this attempt.
     * @param downloadSyncAction The synchronization action that occurred.
     * @param operationResult A string representing the result of the sync.
     * @param maybeErrorCode The error that caused the failure, should one exist.
     */
    public void reportDownloadSyncActionFailure(@Nonnull final UserDownload download,
                                                @Nonnull final DownloadSyncType downloadSyncAction,
                                                @Nonnull final String operationResult,
                                                @Nonnull final Optional<MetricParameter> maybeErrorCode) {
        // The null-check message for operationResult is "result" and for maybeErrorCode is
        // "errorCode".
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadSyncAction, "downloadSyncAction");
        Preconditions.checkNotNull(operationResult, "result");
        Preconditions.checkNotNull(maybeErrorCode, "errorCode");

        // The counter comes before the QoS event; an absent error code is replaced with
        // DOWNLOAD_UNKNOWN_ERROR in the metric name.
        reportDownloadSyncFailureMetric(download, downloadSyncAction, Result.Failure, maybeErrorCode);
        // The sync action's enum name is used as the QoS subtype, and operationResult is passed as
        // the error message.
        reportDownloadQos(download, downloadSyncAction.name(),
                download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()),
                operationResult,
                0);
    }

    /**
     * Reports a successful, but no-op, synchronization attempt.
     *
     * @param download The source of the command that produced this attempt.
     * @param downloadSyncAction The synchronization action that occurred.
     * @param maybeAdditionalMessage Some additional message to be reported
     */
    public void reportDownloadSyncActionNoOp(@Nonnull final UserDownload download,
                                             @Nonnull final DownloadSyncType downloadSyncAction,
                                             @Nonnull final Optional<String> maybeAdditionalMessage) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadSyncAction, "downloadSyncAction");
        Preconditions.checkNotNull(maybeAdditionalMessage, "result");

        // No-ops count as UpToDate; the QoS event is sent only when an additional message is
        // given, and it then carries just that message.
        reportDownloadSyncMetric(download, downloadSyncAction, Result.UpToDate);
        if (maybeAdditionalMessage.isPresent()) {
            reportDownloadQos(download, downloadSyncAction.name(), maybeAdditionalMessage.get());
        }
    }

    /**
     * Reports a successful synchronization attempt.
     *
     * @param download The source of the command that produced this attempt.
     * @param downloadSyncAction The synchronization action that occurred.
     * @param operationResult A string representing the result of the sync.
     */
    public void reportDownloadSyncActionSuccess(@Nonnull final UserDownload download,
                                                @Nonnull  final DownloadSyncType downloadSyncAction,
                                                @Nonnull final String operationResult) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadSyncAction, "downloadSyncAction");
        Preconditions.checkNotNull(operationResult, "result");

        // Success counter first, then a note combining the result string and the download.
        reportDownloadSyncMetric(download, downloadSyncAction, Result.Success);

        final String infoMessage = String.format("Success:%s, Download:%s", operationResult, download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        reportDownloadQos(download, downloadSyncAction.name(), infoMessage);
    }

    /**
     * Reports removal of a DRM record associated with the given download.
     *
     * @param downloadBefore The download prior to the record removal updates.
     * @param downloadAfter The download after the record removal updates.
     */
    public void reportDrmRecordRemoved(@Nonnull final UserDownload downloadBefore,
                                       @Nonnull final UserDownload downloadAfter) {
        // Only downloadBefore is in the candidate set, so the count is 1 and the multi-candidate
        // detail event in reportDrmStateChange is skipped.
        final ImmutableSet<UserDownload> affectedDownloads = ImmutableSet.of(downloadBefore);
        reportDrmStateChange(
                DrmRecordChangeType.RECORD_REMOVED, downloadBefore, downloadAfter, affectedDownloads);
    }

    /**
     * Reports a DRM record state change.
     *
     * @param changeType The type of process that caused the state change.
     * @param downloadBefore The download prior to the record state change.
     * @param downloadAfter The download after the record state change.
     * @param candidateDownloads All downloads affected by the change.
     * @see DrmRecordChangeType
     */
    public void reportDrmStateChange(@Nonnull final DrmRecordChangeType changeType,
                                     @Nonnull final UserDownload downloadBefore,
                                     @Nonnull final UserDownload downloadAfter,
                                     @Nonnull final ImmutableSet<UserDownload> candidateDownloads) {
        // Only changeType is checked; the downloads and the set are dereferenced directly, so a
        // null throws NullPointerException without a named message.
        Preconditions.checkNotNull(changeType, "changeType");

        final DrmRecord drmRecordBefore = downloadBefore.getDrmRecord().orNull();
        final DrmRecord drmRecordAfter = downloadAfter.getDrmRecord().orNull();
        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();

        // The error text comes only from the new record; an error on the old record is not
        // reported.
        final String errorCode = (drmRecordAfter != null && drmRecordAfter.getErrorCode() != null)
                ? drmRecordAfter.getErrorCode().toReportableString()
                : null;

        final int candidateCount = candidateDownloads.size();
        // With no prior record this is null, and String.format prints it as "null", for example
        // "DRM change, 1 downloads. From null to …".
        final String drmRecordStateBefore = drmRecordBefore == null ? null : drmRecordBefore.toQosNote();
        final String message = String.format("DRM change, %d downloads. From %s to %s",
                candidateCount,
                drmRecordStateBefore,
                downloadAfter.toQosNote(currentUser));
        // The main event is keyed to downloadAfter, so it carries that download's title id,
        // session and storage path.
        reportDownloadQos(downloadAfter, changeType.getEventSubtype(),
                message, errorCode, 0);

        // A second, detail event follows only for two or more candidates; three candidates give
        // their short notes joined with ", " under the same subtype.
        if (candidateDownloads.size() > 1) {
            final ImmutableList.Builder shortQosNotesBuilder = ImmutableList.builder();
            for (final UserDownload candidate : candidateDownloads) {
                shortQosNotesBuilder.add(candidate.toShortQosNote(currentUser));
            }
            String infoMessage = String.format("DRM change, %d downloads. Details: %s",
                    candidateDownloads.size(), Joiner.on(", ").join(shortQosNotesBuilder.build()));

            reportDownloadQos(downloadAfter, changeType.getEventSubtype(),
                    infoMessage, null, 0);
        }
    }

    /**
     * Reports the duration since the last successful sync for a given {@link DownloadSyncType}.
     */
    public void reportDurationSinceLastSuccessfulSyncSecs(@Nonnull final DownloadSyncType syncType,
                                                          @Nonnull final DrmScheme drmScheme,
                                                          @Nonnegative final long durationSinceLastSuccessfulSyncSecs)
    {
        // All three arguments are validated; a negative duration fails the non-negative check.
        Preconditions.checkNotNull(syncType, "syncType");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions2.checkNonNegative(durationSinceLastSuccessfulSyncSecs, "durationSecs");

        // The sync type is in the metric name and the DRM scheme is in the type list; the seconds
        // value goes into DurationMetric unchanged.
        final DurationMetric durationMetric = new DurationMetric(
                String.format("Charon:DurationSinceLastSuccessfulSync:%s", syncType.toReportableString()),
                ImmutableList.of("Metric", String.format("DrmScheme:%s", drmScheme.name())),
                durationSinceLastSuccessfulSyncSecs);

        Profiler.reportTimerMetric(durationMetric);
    }

    public void reportOperationWithCause(@Nonnull final UserDownload download,
                                         @Nonnull final Cause cause) {
        // Both arguments are checked before the QoS event is queued.
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");

        final String message = String.format("Cause: %s, Download: %s",
                cause.getCauseMessage(),
                download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        // The cause supplies its own QoS subtype, so each cause can be blacklisted on its own.
        reportDownloadQos(download, cause.getEventSubType(), message);

        final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(DownloadMetrics.OPERATION);

        // The cause is the counter's name parameter, with the per-download dimensions as values.
        builder.addNameParameter(cause)
                .addValueParameters(getGenericTypes(download));
        builder.report();
    }

    /**
     * Reports the result of attempting to delete an orphaned download file.
     * @param storagePath The path to the file in question.
     * @param location The location associated with the file.
     * @param result The result of attempting to delete the file.
     */
    public void reportOrphanedFileDeletionAttempt(@Nonnull final File storagePath,
                                                  @Nonnull final UserDownloadLocation location,
                                                  @Nonnull final Result result) {
        // There is no UserDownload here, so this path goes around reportDownloadQos: no
        // note-length counter and no delivery type.
        Preconditions.checkNotNull(storagePath, "storagePath");
        Preconditions.checkNotNull(location, "location");
        Preconditions.checkNotNull(result, "result");

        final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(DownloadMetrics.ORPHANED_FILE_DELETE);
        builder.addNameParameter(result)
                .addValueParameter(location);

        final String message = String.format(
                "Location: %s, Result: %s, File Path: %s",
                location.getShortName(),
                result,
                storagePath);
        // The counter is reported before the QoS event is queued.
        builder.report();
        // The title id is a best-effort value derived from the file name alone; there is no
        // session id or delivery type, and warning type 0 is used.
        queueMetric(
                DownloadLocationConfig.getBestEffortTitleIdFromRelativePath(storagePath.getName()),
                null,
                storagePath,
                null,
                "OrphanedFileDelete",
                message,
                null,
                0);
    }

    /**
     * Called directly and from reportPassiveAvailabilityFinalMetrics; it throws
     * IllegalArgumentException unless the furthest milestone is COMPLETED.
     */
    public void reportPassiveAvailabilityBaselineMetrics(@Nonnull final UserDownload download,
                                                         @Nonnull final Optional<MediaErrorCode> errorCode,
                                                         final long msSinceLastBaseline) {
        Preconditions.checkArgument(
                download.getFurthestMilestone() == ProgressMilestone.COMPLETED,
                "Cannot report availability for an incomplete download");

        final UserDownload.ErrorKPIMetrics errorKPIMetrics = download.getErrorKPIMetrics();

        final DownloadMetrics.AvailabilityReportType reportType = DownloadMetrics.AvailabilityReportType.BASELINE;
        final DownloadMetrics.ErrorStatusResult statusSinceBaseline = errorKPIMetrics.getStatusSinceBaseline();
        // A baseline report always counts once under its status since the baseline, unlike the
        // final report, which adds whole tallies.
        reportPassiveAvailabilityCounterPmet(download, reportType, statusSinceBaseline, 1);

        final DownloadMetrics.ErrorKPIBreakdownType breakdown =
                DownloadMetrics.ErrorKPIBreakdownType.fromErrorCount(errorKPIMetrics.getErrorCountSinceBaseline());
        // With no error code, NO_SEPARATOR takes the error's place in the breakdown name.
        final MetricParameter error = !errorCode.isPresent() ? Separator.NO_SEPARATOR : errorCode.get();

        // Breakdown name: error-count bucket, colon, error, with connectivity ahead of the
        // per-download dimensions.
        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_AVAILABILITY_BREAKDOWN)
                .addNameParameter(breakdown)
                .addNameParameter(Separator.COLON)
                .addNameParameter(error)
                .addValueParameter(getConnectivityParameter())
                .addValueParameters(getGenericTypes(download))
                .report();

        // dur_ms is the current time minus the passed timestamp; for now 1000000 and a last update
        // of 400000, it prints 600000. With an error present, both the error text and its
        // ErrorCategorization severity are attached; otherwise neither is, and the severity is 0.
        reportDownloadQos(download, "Availability:Passive:Baseline",
                String.format("%s%s prev_avail: %s errs: %s dur_ms: %d download: %s",
                        reportType.toReportableString(),
                        statusSinceBaseline.toReportableString(),
                        errorKPIMetrics.availabilityAsQosNote(),
                        errorKPIMetrics.allErrorsAsQosNote(),
                        System.currentTimeMillis() - msSinceLastBaseline,
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())),
                errorCode.isPresent() ? errorCode.get().toReportableString() : null,
                errorCode.isPresent()
                    ? ErrorCategorization.getErrorSeverity(download.getFurthestMilestone(), errorCode.get())
                    : 0);
    }

    /**
     * Reports that Ready Now status is enabled or disabled.
     * @param readyNowEnabled true iff Ready Now is now enabled.
     */
    public void reportReadyNowStatusChange(final boolean readyNowEnabled) {
        // The boolean prints as "true" or "false"; the event uses the informational path, so it is
        // neither tied to a download nor filtered by the blacklist.
        queueInformationMetric("ReadyNowSettingsChange", String.format("Ready Now is now set to %s", readyNowEnabled));
    }

    /**
     * Reports an update to Ready Now status.
     * @param download The download to report details about.
     * @param state The state of the download used in reporting.
     * @param readyNowStatus The Ready Now status.
     */
    public void reportReadyNowStatusUpdate(@Nonnull final UserDownload download,
                                           @Nonnull final ReportState state,
                                           final int readyNowStatus) {
        // Values from 3 to 22 name the counter directly, and anything else is reported as
        // "Unknown". The QoS note still carries the raw readyNowStatus.
        final ReportableInteger translatedStatus = new ReportableInteger(readyNowStatus, 3, 22, "Unknown");
        // Name: the status bucket, a dash, then the report state.
        new ValidatedCounterMetricBuilder(DownloadMetrics.READY_NOW_STATUS_UPDATE)
                .addNameParameter(translatedStatus)
                .addNameParameter(Separator.DASH)
                .addNameParameter(state)
                .addValueParameters(getGenericTypes(download))
                .report();

        reportDownloadQos(download,
                "ReadyNowStatusUpdate",
                String.format("Status:%s, Translated:%s, Download: %s",
                        state.getName(), readyNowStatus, download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * The raw save result is parsed into a Result for the counter name, while the QoS note keeps
     * the original string.
     */
    public void reportSaveResult(@Nonnull final UserDownload userDownload, @Nonnull final String saveResult) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(saveResult, "result");

        // Result.fromString determines the counter name segment, so the accepted strings depend on
        // that parser.
        final ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SAVE)
                .addNameParameter(Result.fromString(saveResult))
                .addValueParameters(getGenericTypes(userDownload));
        builder.report();

        final String infoMessage = String.format("Result:%s, Download:%s", saveResult, userDownload.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        reportDownloadQos(userDownload, "Save", infoMessage);
    }

    /**
     * Reports the duration of a Charon sync workflow.
     */
    public void reportSyncWorkflowCompletionDurationMillis(@Nonnull final SyncTrigger syncTrigger,
                                                           @Nonnegative final long durationMillis)
    {
        // Rejects a null trigger or a negative duration before anything is built.
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        Preconditions2.checkNonNegative(durationMillis, "durationMillis");

        // The trigger's reportable string is in the name, and the type list is just "Metric".
        final DurationMetric durationMetric = new DurationMetric(
                String.format("Charon:SyncWorkflowDuration:%s", syncTrigger.toReportableString()),
                ImmutableList.of("Metric"),
                durationMillis);
        Profiler.reportTimerMetric(durationMetric);
    }

    /**
     * Reports the termination of a sync workflow
     */
    public void reportSyncWorkflowEnd(@Nonnull final SyncTrigger syncTrigger)
    {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        // Counts the workflow end by trigger; no QoS event.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_WORKFLOW_END)
                .addNameParameter(syncTrigger)
                .report();
    }

    /**
     * Reports the Charon Sync Workflow Interval
     */
    public void reportSyncWorkflowIntervalMins(@Nonnull final SyncTrigger syncTrigger,
            @Nonnegative final long intervalMin)
    {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        // The minutes value goes into DurationMetric unchanged; only the metric name marks it as
        // an interval.
        Preconditions2.checkNonNegative(intervalMin, "intervalMin");

        final DurationMetric durationMetric = new DurationMetric(
                String.format("Charon:SyncWorkflowInterval:%s", syncTrigger.toReportableString()),
                ImmutableList.of("Metric"),
                intervalMin);
        Profiler.reportTimerMetric(durationMetric);
    }

    /**
     * Reports the minutes until the next Charon sync workflow
     */
    public void reportSyncWorkflowMinutesToNextSync(@Nonnull final SyncTrigger syncTrigger,
            @Nonnegative final long minutesToNextSync)
    {
        // A negative value fails the check; callers with an unexpected value can report it through
        // reportUnexpectedMinutesToNextSync instead.
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        Preconditions2.checkNonNegative(minutesToNextSync, "minutesToNextSync");

        // Same shape as the interval metric, distinguished only by name.
        final DurationMetric durationMetric = new DurationMetric(
                String.format("Charon:SyncWorkflowMinutesToNextSync:%s", syncTrigger.toReportableString()),
                ImmutableList.of("Metric"),
                minutesToNextSync);
        Profiler.reportTimerMetric(durationMetric);
    }

    /**
     * Reports a new sync workflow
     */
    public void reportSyncWorkflowStart(@Nonnull final SyncTrigger syncTrigger)
    {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        // Counts the workflow start by trigger, paired with reportSyncWorkflowEnd.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_WORKFLOW_START)
                .addNameParameter(syncTrigger)
                .report();
    }

    public void reportUnexpectedMinutesToNextSync(final long minutesToNextSync) {
        // Queued as informational under ErrorCondition, so it bypasses the subtype blacklist that
        // applies to the per-download ErrorCondition events.
        queueInformationMetric("ErrorCondition", String.format("MinutesToNextSync is unexpected value %d", minutesToNextSync));
    }

    /**
     * Inner class so that run can reach the latch and the QoS reporter of the enclosing instance.
     */
    private class ReportInformationMetric implements Runnable {
        private final String subtype;
        private final String note;

        private ReportInformationMetric(@Nonnull final String subtype,
                                        @Nonnull final String note) {
            this.subtype = subtype;
            this.note = note;
        }

        @Override
        public void run() {
            // Must come before the reporter is used, since mDownloadQosReporter stays null until
            // initialize runs; the uninterruptible wait keeps an interrupt from skipping it.
            mInitializationLatch.waitOnInitializationUninterruptibly();
            // The note is lowercased at delivery time; the subtype is passed as given.
            mDownloadQosReporter.reportInformationalMetric(
                    subtype,
                    note.toLowerCase());
        }
    }

    /**
     * Holds everything captured at queue time so that delivery on the executor needs no further
     * access to the download.
     */
    private class ReportMetric implements Runnable {
        private final String subtype;
        private final String titleId;
        private final String sessionId;
        private final File storagePath;
        private final String deliveryType;
        private final String note;
        private final String errorMessage;
        /**
         * Receives the warningType from queueMetric, such as 2 for a failed playback or an
         * ErrorCategorization severity.
         */
        private final int errorSeverity;

        private ReportMetric(@Nonnull final String subtype,
                             @Nonnull final String titleId,
                             @Nullable final String sessionId,
                             @Nonnull final File storagePath,
                             @Nullable final String deliveryType,
                             @Nonnull final String note,
                             @Nullable final String errorMessage,
                             final int errorSeverity) {
            this.subtype = subtype;
            this.titleId = titleId;
            this.sessionId = sessionId;
            this.storagePath = storagePath;
            this.deliveryType = deliveryType;
            this.note = note;
            this.errorMessage = errorMessage;
            this.errorSeverity = errorSeverity;
        }

        @Override
        public void run() {
            // Same latch wait as the informational task; without it the reporter field could still
            // be null.
            mInitializationLatch.waitOnInitializationUninterruptibly();
            // The storage path is turned into a string here and the note is lowercased, while the
            // error message keeps its original case.
            mDownloadQosReporter.reportMetric(
                    subtype,
                    titleId,
                    sessionId,
                    storagePath.toString(),
                    deliveryType,
                    note.toLowerCase(),
                    errorMessage,
                    errorSeverity);
        }
    }
}
