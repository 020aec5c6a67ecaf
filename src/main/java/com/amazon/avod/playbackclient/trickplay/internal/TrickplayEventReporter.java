package com.amazon.avod.playbackclient.trickplay.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.playbackclient.reporting.MetricEventReporter;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayPlugin;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utility for reporting CAS metrics and events for the Trick-Play plug-in.
 */
public class TrickplayEventReporter {

    @VisibleForTesting
    static final String TRICKPLAY_PLUGIN_NAME = "TrickPlay";

    private final TrickplayEventDataBuilder mBuilder;

    /**
     * Null until bindEventReporter is called; every public report method throws
     * IllegalStateException before that.
     */
    private MetricEventReporter mEventReporter;

    /**
     * Represents the "overall" result of the operation.
     */
    public static enum Result {
        /**
         * We simply don't know.
         */
        UNKNOWN,
        /**
         * Content was simply not downloaded, for example, if it was not applicable.
         */
        CANCELLED,
        /**
         * Downloading active asset failed.
         */
        FAILED,
        /**
         * Download was successful!
         */
        SUCCEEDED
    }

    public TrickplayEventReporter(@Nonnull final TrickplayEventDataBuilder builder) {
        mBuilder = builder;
    }

    /**
     * Deliberate non-downloads (disabled, not applicable, content unavailable) count as CANCELLED,
     * and a missing data connection as FAILED. A status other than CANCELLED throws
     * IllegalArgumentException.
     */
    @Nonnull
    private static Result determineCancelledResult(@Nonnull final PluginLoadStatus loadStatus) {
        Preconditions.checkArgument(loadStatus.getStatus() == PluginLoadStatus.Status.CANCELLED);

        final PluginLoadStatus.CancellationReason reason = loadStatus.getCancellationReason();
        final Result result;
        // A null reason makes this switch throw NullPointerException.
        switch (reason) {
            case DISABLED_BY_USER:
            case DISABLED_FROM_SERVER:
                // FALLTHROUGH
            case NOT_APPLICABLE:
                // FALLTHROUGH
            case CONTENT_UNAVAILABLE:
                result = Result.CANCELLED;
                break;
            case NO_DATA_CONNECTION:
                result = Result.FAILED;
                break;
            default:
                // Reasons not listed above go through the weak-mode check and, if that returns,
                // are counted as FAILED.
                Throwables2.propagateIfWeakMode(
                        "Trickplay",
                        String.format("Unsupported cancellation reason found: %s.", reason));
                result = Result.FAILED;
        }

        return result;
    }

    /**
     * Only LOADED yields SUCCEEDED and UNKNOWN is never returned; any status besides ERRORED,
     * LOADED and CANCELLED counts as FAILED.
     */
    @Nonnull
    private static Result determineResult(@Nonnull final PluginLoadStatus loadStatus) {
        final Result result;
        if (loadStatus.getStatus() == PluginLoadStatus.Status.ERRORED) {
            result = Result.FAILED;
        } else if (loadStatus.getStatus() == PluginLoadStatus.Status.LOADED) {
            result = Result.SUCCEEDED;
        } else if (loadStatus.getStatus() == PluginLoadStatus.Status.CANCELLED) {
            result = determineCancelledResult(loadStatus);
        } else {
            result = Result.FAILED;
        }

        return result;
    }

    private void reportFailure(
            @Nonnull final TrickplayPlugin.TrickplayLoadingResponse response,
            @Nonnull final PluginErrorType errorType,
            @Nonnull final String errorMessage) {
        final String note = mBuilder.createNote(response);
        DLog.warnf("Trickplay data failed to load: [%s (%s)]", errorMessage, note);
        mEventReporter.reportPluginError(
                TRICKPLAY_PLUGIN_NAME,
                errorType,
                errorMessage,
                note);
    }

    /**
     * Always sends the availability event; the download-success event is sent only for a SUCCEEDED
     * result.
     */
    private void reportLoadedMetric(
            @Nonnull final TrickplayPlugin.TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime,
            @Nonnull final Result result) {
        final String note = mBuilder.createNote(response);
        DLog.logf("Sending note: [%s (%s)]", result, note);

        // Availability follows the response status, not the result, so a cache failure with a
        // LOADED status still reports available=true.
        final boolean available = (response.getLoadingStatus().getStatus() == PluginLoadStatus.Status.LOADED);
        mEventReporter.reportPluginAvailability(
                TRICKPLAY_PLUGIN_NAME,
                available);

        if (result == Result.SUCCEEDED) {
            mEventReporter.reportPluginDownloadSuccessful(
                    TRICKPLAY_PLUGIN_NAME,
                    downloadTime,
                    note);
        }
    }

    private void validateInputsAndState(
            @Nonnull final TrickplayPlugin.TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime) {
        Preconditions.checkNotNull(response, "response");
        Preconditions.checkNotNull(downloadTime, "downloadTime");
        Preconditions.checkState(mEventReporter != null, "Event reporter must be bound first to report this event.");
    }

    /**
     * Binds an instance of the {@link MetricEventReporter} which is used to send events to
     * associated scheme-handlers.
     *
     * @param pluginReporter The reporter instance that will be used to dispatch these CAS events to.
     */
    public void bindEventReporter(@Nonnull final MetricEventReporter pluginReporter) {
        mEventReporter = Preconditions.checkNotNull(pluginReporter, "pluginReporter");
    }

    /**
     * Reports a trickplay failure due to an on-device cache failure, but for which
     * the associated server-hosted BIF files were successfully loaded.
     *
     * @param response The response from the download metadata with a populated trickplay index.
     * @param downloadTime The non-null time the trick-play data took to download.
     */
    public void reportCacheInitializationFailureWithValidManifest(
            @Nonnull final TrickplayPlugin.TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime) {
        validateInputsAndState(response, downloadTime);

        // Availability goes out before the plugin error; a FAILED result sends no download-success
        // event.
        reportLoadedMetric(response, downloadTime, Result.FAILED);
        reportFailure(response, PluginErrorType.RUNTIME, "On-device Image cache failure.");
    }

    /**
     * Reports the lack of availability for the trick-play plug-in manifest.
     * @param response The non-null CAS response.
     * @param downloadTime The non-null time the trick-play manifest took to download.
     */
    public void reportTrickplayUnavailable(
            @Nonnull final TrickplayPlugin.TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime) throws NullPointerException, IllegalStateException {

        validateInputsAndState(response, downloadTime);

        final PluginLoadStatus loadStatus = response.getLoadingStatus();
        // A LOADED status throws IllegalArgumentException here.
        Preconditions.checkArgument(loadStatus.getStatus() != PluginLoadStatus.Status.LOADED);

        final Result result = determineResult(loadStatus);
        // Holds for every non-LOADED status, since determineResult gives SUCCEEDED only for LOADED
        // and never gives UNKNOWN.
        Preconditions.checkState(
                result == Result.FAILED || result == Result.CANCELLED,
                "Unexpected result: %s",
                result);

        reportLoadedMetric(response, downloadTime, result);

        // A CANCELLED result sends only the availability event, with no plugin error.
        if (result == Result.FAILED) {
            // Falls back to RUNTIME when the status carries no error type.
            reportFailure(
                    response,
                    MoreObjects.firstNonNull(loadStatus.getErrorType(), PluginErrorType.RUNTIME),
                    "Trickplay manifest could not be loaded.");
        }
    }

    /**
     * Reports availability for the trick-play plug-in.
     *
     * @param response The non-null CAS response.
     * @param downloadTime The non-null time the trick-play data took to download.
     */
    public void reportValidManifest(
            @Nonnull final TrickplayPlugin.TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime) {

        validateInputsAndState(response, downloadTime);

        // The status is not checked here; the availability flag still comes from the status
        // itself, not from this result.
        final Result result = Result.SUCCEEDED;
        reportLoadedMetric(response, downloadTime, result);
    }
}
