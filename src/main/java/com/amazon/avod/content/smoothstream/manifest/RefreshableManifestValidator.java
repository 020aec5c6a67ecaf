/*
 * Checks each refreshed live manifest against the previous one, stream by stream, and separately
 * detects stale manifests on the video stream. The public validate pairs each previous video or
 * audio stream with its counterpart in the current manifest, and the private validate runs the
 * period rules on each pair. Those rules find the first period id the two share, then walk both
 * period lists in step, checking ids, start and end fragment indexes, and time gaps between
 * periods. Every rule violation goes through throwInvalidOperationException, which either logs a
 * warning or counts the error, reports it on QoS and throws. The error counter lasts across
 * streams until a validation loop completes, while the stopwatch and the consecutive stale count
 * last across calls until a fresh manifest arrives.
 */
package com.amazon.avod.content.smoothstream.manifest;

import amazon.android.config.ConfigurationValue;

import android.support.annotation.VisibleForTesting;
import android.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.StaleManifestErrorEvent;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.PeriodView.Period;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validates periods across manifest refresh operations to ensure they are supported player operations.
 */
public class RefreshableManifestValidator {

    /**
     * Configuration parameters that control the behavior of the dynamic manifest validator.
     */
    public static class RefreshableManifestValidatorConfig extends MediaConfigBase {
        /**
         *  if time gap is greater than this threshold it is treated as an error instead of a warning
         */
        private final ConfigurationValue<Long> mGapBetweenPeriodsThresholdInMillis = newLongConfigValue(
                "playback.refreshablemanifest.validations.gapBetweenPeriodsThresholdInMillis",
                100L
        );

        /**
         * When false, any InvalidManifestRefreshOperationException raised while validating a
         * stream is swallowed and the next stream is checked. When true, the exception is
         * rethrown, and QoS notes gain an error-count bucket.
         */
        private final ConfigurationValue<Boolean> mThrowException = newBooleanConfigValue(
                "playback.refreshablemanifest.validations.throw_exception",
                false
        );

        /**
         * Gates the whole period-validation loop and the error counter reset that follows it;
         * stale manifest detection has its own flag and runs either way.
         */
        private final ConfigurationValue<Boolean> mManifestValidationEnabled = newBooleanConfigValue(
                "playback.refreshablemanifest.validations.enabled",
                true
        );

        /**
         * Gates the checkStaleManifest call at the end of the public validate.
         */
        private final ConfigurationValue<Boolean> mStaleManifestdetectionEnabled = newBooleanConfigValue(
                "playback.refreshablemanifest.staleManifestdetection.enabled",
                true
        );

        private final ConfigurationValue<Float> mAggressiveManifestReDownloadFactor = newFloatConfigValue(
                "playback.refreshablemanifest.staleManifest.redownload.factor",
                0.9f
        );

        /**
         * When true, each stale manifest also posts a StaleManifestErrorEvent on the event bus
         * before the stale exception is thrown.
         */
        private final ConfigurationValue<Boolean> mRestartOnStaleManifestEnabled = newBooleanConfigValue(
                "playback.refreshablemanifest.restartOnStaleManifest.enabled",
                true
        );


        private final ConfigurationValue<Boolean> mManifestFragmentContiguityValidationEnabled = newBooleanConfigValue(
                "playback.refreshablemanifest.fragmentcontinuityvalidation.enabled",
                true
        );

        private final ConfigurationValue<Boolean> mIsPeriodViewDebugLogsEnabled = newBooleanConfigValue(
                "playback.isPeriodViewDebugLogsEnabled",
                true
        );
        
        /**
         * Factor used as the threshold for slow manifest detection.
         */
        private final ConfigurationValue<Float> mSlowManifestThresholdFactor = newFloatConfigValue(
                "playback.refreshablemanifest.slowManifest.decision.threshold", 0.95f);

        /**
         * When true, every fresh (non-stale) refresh is passed to the near-stale watchdog for
         * observation.
         */
        private final ConfigurationValue<Boolean> mNearStaleManifestDetectionEnabled = newBooleanConfigValue(
                "playback.refreshablemanifest.nearStaleManifestdetection.enabled",
                true
        );

        /**
         * The convenience constructor reads this once and hands it to the watchdog, so changing it
         * later does not affect a validator that already exists.
         */
        private final ConfigurationValue<Long> mWindowSizeInMillis = newLongConfigValue(
                "playback.refreshablemanifest.validations.windowSizeInMillis",
                10000L
        );

        /**
         * Private, so the only instance is the one InstanceHolder creates.
         */
        private RefreshableManifestValidatorConfig() { }

        public static RefreshableManifestValidatorConfig getInstance() {
            // InstanceHolder is initialized by the JVM on first access, so the singleton is
            // created lazily and exactly once, without explicit locking.
            return InstanceHolder.INSTANCE;
        }

        /**
         * Boxed value with a 100 ms default; getGapPeriodThresholdTimeInNanos unboxes it and
         * converts it to nanoseconds.
         */
        public Long getGapBetweenPeriodsThresholdInMillis() {
            return mGapBetweenPeriodsThresholdInMillis.getValue();
        }

        /**
         * Note that validation failures are always reported on QoS; this flag only controls whether
         * they are also rethrown to the caller.
         *
         * @return whether validation failures should be rethrown.
         */
        public boolean isThrowExceptionEnabled() {
            return mThrowException.getValue();
        }

        public boolean isManifestValidationEnabled() {
            return mManifestValidationEnabled.getValue();
        }

        /**
         * @return the factor to ReDownload manifest.
         */
        public float getManifestReDownloadFactor() {
            return mAggressiveManifestReDownloadFactor.getValue();
        }

        /**
         * Determines whether stale manifest is detected or not. 
         */
        public boolean isStaleManifestdetectionEnabled() {
            return mStaleManifestdetectionEnabled.getValue();
        }

        /**
        * Gets the slow manifest threshold factor.
        */
        public float getSlowManifestThresholdFactor() {
            return mSlowManifestThresholdFactor.getValue();
        }

        /**
        * Determines whether near stale manifest is detected or not. 
        */
        public boolean isNearStaleManifestDetectionEnabled() {
            return mNearStaleManifestDetectionEnabled.getValue();
        }

        /**
         * Gets the size of the window for near stale manifest detection in ms.
         */
        public Long getWindowSizeInMillis() {
            return mWindowSizeInMillis.getValue();
        }

        public boolean isRestartOnStaleManifestEnabled() {
            return mRestartOnStaleManifestEnabled.getValue();
        }


        /**
         * Determines whether period view fragment timing continuity validation is enabled or not.
         */
        public Boolean getManifestFragmentContiguityValidationEnabled() {
            return mManifestFragmentContiguityValidationEnabled.getValue();
        }

        public boolean isPeriodViewDebugLogsEnabled() {
            return mIsPeriodViewDebugLogsEnabled.getValue();
        }

        private static final class InstanceHolder {
            private static final RefreshableManifestValidatorConfig INSTANCE = new RefreshableManifestValidatorConfig();
        }
    }

    /**
     * Error type prefixes. createErrorType appends the stream index id, giving values such as
     * PERIOD_GAP_<streamIndexId>, so the same rule on different streams is reported separately.
     */
    private static final String NO_INTERSECTION = "NO_INTERSECTION";
    private static final String NO_INTERSECTION_STALE_MANIFEST = "NO_INTERSECTION_STALE_MANIFEST";
    private static final String CURRENT_FIRST_PERIOD_STARTS_AFTER_PREVIOUS = "CURRENT_FIRST_PERIOD_STARTS_AFTER_PREVIOUS";
    private static final String CURRENT_LAST_PERIOD_ENDS_BEFORE_PREVIOUS = "CURRENT_LAST_PERIOD_ENDS_BEFORE_PREVIOUS";
    private static final String CURRENT_HAS_LESS_PERIODS = "CURRENT_HAS_LESS_PERIODS";
    private static final String CURRENT_MISSING_PERIOD = "CURRENT_MISSING_PERIOD";
    private static final String PERIOD_START_TIME_MISMATCH = "PERIOD_START_TIME_MISMATCH";
    private static final String PERIOD_END_TIME_MISMATCH = "PERIOD_END_TIME_MISMATCH";
    private static final String PERIOD_GAP = "PERIOD_GAP";

    
    /**
     * Used as the error type as it stands, with no stream index id suffix, because no matching
     * current stream exists to name.
     */
    private static final String MISSING_AUDIO_STREAM = "MISSING_AUDIO_STREAM";
    /**
     * QoS metric name reported for every counted (ERROR or FATAL) violation.
     */
    private static final String INVALID_MANIFEST_REFRESH = "INVALID_MANIFEST_REFRESH";
    /**
     * QoS metric name for the range details of a period gap, reported even when the gap is only a
     * warning.
     */
    private static final String INVALID_MANIFEST_REFRESH_DETAILS = "INVALID_MANIFEST_REFRESH_DETAILS";

    private final RefreshableManifestValidatorConfig mConfig;
    private final PlaybackEventReporter mPlaybackEventReporter;

    private final VideoSpecification mVideoSpecification;
    
    private final ContentManagementEventBus mContentManagementEventBus;
    
    /**
     * Counts ERROR and FATAL violations (never WARN) since the last completed validation loop. It
     * is carried in each thrown exception and picks the QoS bucket.
     */
    private int mErrorCounter;

    /**
     * Started at the first stale manifest of a run and reset by the next fresh one, so its elapsed
     * time is the length of the current stale run.
     */
    private final Stopwatch mStopwatch;
    
    /**
     * Number of stale manifests in a row; zeroed together with the stopwatch when a fresh manifest
     * arrives.
     */
    private int mConsecutiveStaleManifestCount;

    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    private final NearStaleManifestWatchDog mNearStaleManifestWatchDog;

    public RefreshableManifestValidator(@Nonnull final PlaybackEventReporter playbackEventReporter,
                                        @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                        final VideoSpecification videoSpecification) {
        // Wires the singleton config and metric reporter. A new watchdog is built with the
        // configured window size, and the stopwatch is left unstarted so checkStaleManifest can
        // start it on the first stale manifest.
        this(playbackEventReporter,
             RefreshableManifestValidatorConfig.getInstance(),
             videoSpecification,
             contentManagementEventBus,
             PlaybackPmetMetricReporter.getInstance(),
             new NearStaleManifestWatchDog(playbackEventReporter, videoSpecification, 
                                           RefreshableManifestValidatorConfig.getInstance().getWindowSizeInMillis()),
             Stopwatch.createUnstarted(Tickers.androidTicker())

        );

    }

    /**
     * @param playbackEventReporter to send non-fatal errors to as events
     * @param config specifying behavior of validations, logging, etc. the semantics specified with {@link RefreshableManifestValidatorConfig}
     * @param videoSpecification the video specification under which we're validating manifests.
     * @param contentManagementEventBus used to post new event {@link StaleManifestErrorEvent}
     * @param playbackPmetMetricReporter used for posting stale manifest timeseries
     * @param nearStaleManifestWatchDog for recording near stale manifest episodes
     * @param stopwatch measures the duration of a stale manifest sequence
     */
    public RefreshableManifestValidator(
                @Nonnull final PlaybackEventReporter playbackEventReporter,
                @Nonnull final RefreshableManifestValidatorConfig config,
                @Nonnull final VideoSpecification videoSpecification,
                @Nonnull final ContentManagementEventBus contentManagementEventBus,
                @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter,
                @Nonnull final NearStaleManifestWatchDog nearStaleManifestWatchDog,
                @Nonnull final Stopwatch stopwatch
                ) {
        // All collaborators are required; a null argument fails here with the parameter name as
        // the message.
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mConfig = Preconditions.checkNotNull(config, "config");
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        mNearStaleManifestWatchDog = Preconditions.checkNotNull(nearStaleManifestWatchDog, "nearStaleManifestWatchDog");
    }

    /**
     * Validates the validity of the new dynamic manifest's stream index against the previously downloaded
     * stream index's properties by walking through the predefined set of rules.
     *
     * @param previousStreamIndex
     *      The previous stream index
     * @param currentStreamIndex
     *      The current (refreshed) stream index
     * @throws ContentException
     *      In case of any of the rule violations identified.
     */
    private void validate(final StreamIndex previousStreamIndex,
                          final StreamIndex currentStreamIndex) throws ContentException {
        // The id comes from the previous stream index and is the suffix of every error type raised
        // for this pair.
        final String streamIndexId = createStreamIndexId(previousStreamIndex);
        // A stream index that is not period-aware yields an empty list. No intersection is then
        // found, and because isCurrentPeriodAfterPreviousPeriod returns false for empty lists,
        // checkPeriodIntersections throws the NO_INTERSECTION_STALE_MANIFEST error.
        final List<Period> previousPeriods = getPeriods(previousStreamIndex);
        final List<Period> currentPeriods = getPeriods(currentStreamIndex);

        DLog.devf("validating a new manifest, streamIndexId: %s", streamIndexId);

        // Always non-null past this call, because both no-intersection branches use ERROR or
        // FATAL, which always throw.
        final Pair<Integer, Integer> index = checkPeriodIntersections(previousPeriods, currentPeriods, streamIndexId);

        // Previous periods before the first shared one are skipped. For example, previous [A,B,C]
        // and current [B,C,D] give index (1,0), so B/B and C/C are compared in step and D is
        // handled by the trailing loop.
        final Iterator<Period> previousSubListIter = createSubListIterator(previousPeriods, index.first);
        final Iterator<Period> currentSubListIter = createSubListIterator(currentPeriods, index.second);

        // last period of the current manifest checked for a time gap
        Period lastCheckedPeriod = null;
        Period currentPeriod;
        // Only the first compared pair may legitimately differ in start index. Later pairs must
        // match exactly.
        boolean isFirstPeriod = true;

        while (previousSubListIter.hasNext()) {
            final Period previousPeriod = previousSubListIter.next();
            // ERROR always throws, so the next() below never runs on an exhausted iterator.
            if (!currentSubListIter.hasNext()) {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "current manifest has less periods than the previous one, " +
                                        "streamIndexId: %s, missing period: %s, previous periods: %s, current periods: %s",
                                streamIndexId,
                                previousPeriod.getId(),
                                Joiner.on(",").join(getPeriodIds(previousPeriods)).toString(),
                                Joiner.on(",").join(getPeriodIds(currentPeriods)).toString()),
                        createErrorType(CURRENT_HAS_LESS_PERIODS, streamIndexId),
                        ErrorLevel.ERROR);
            }

            currentPeriod = currentSubListIter.next();
            // The walk started at a matching id, so any later id mismatch means a period was
            // removed from or inserted into the middle of the window.
            if (!previousPeriod.getId().equals(currentPeriod.getId())) {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "missing period on the refreshed version, " +
                                        "streamIndexId: %s, previous period: %s",
                                streamIndexId, previousPeriod.getId()),
                        createErrorType(CURRENT_MISSING_PERIOD, streamIndexId),
                        ErrorLevel.ERROR);
            }

            // isFirstPeriod is cleared right after this call, so only the first pair gets the
            // relaxed start-index rule.
            checkPeriodsLowerBound(previousPeriod, currentPeriod, isFirstPeriod, streamIndexId);
            isFirstPeriod = false;

            // hasNext is read after next(), so isLastPeriod is true for the final previous period,
            // the only one allowed to grow at its end.
            checkPeriodsUpperBound(previousPeriod, currentPeriod, !previousSubListIter.hasNext(), streamIndexId);

            // The current period is returned and carried forward, so each current period is
            // checked for a gap against the one before it.
            lastCheckedPeriod = checkTimeGapAcrossPeriods(lastCheckedPeriod, currentPeriod, streamIndexId);
        }

        // Periods that appear only in the refreshed manifest, after the previous last period, get
        // only the gap check. They are compared against the last walked period first, then against
        // each other.
        while (currentSubListIter.hasNext()) {
            currentPeriod = currentSubListIter.next();
            lastCheckedPeriod = checkTimeGapAcrossPeriods(lastCheckedPeriod, currentPeriod, streamIndexId);
        }
    }

    /**
     * Compares the last period of the previous and current video streams. The same last period id
     * with no newer fragment index marks the refresh as stale.
     */
    @VisibleForTesting
    void checkStaleManifest(
                            final StreamIndex previousStreamIndex,
                            final StreamIndex currentStreamIndex,
                            final ContentUrl contentUrl
            ) throws ContentException {
        final List<Period> previousPeriods = getPeriods(previousStreamIndex);
        final List<Period> currentPeriods = getPeriods(currentStreamIndex);

        // If either list is empty, nothing is checked and the stale count and stopwatch are left
        // as they were.
        if (previousPeriods.size() != 0 && currentPeriods.size() != 0) {
            Period previousPeriod = previousPeriods.get(previousPeriods.size() - 1);
            Period currentPeriod = currentPeriods.get(currentPeriods.size() - 1);

            DLog.logf("previous period : current period  %d : %d", 
                      previousPeriod.getIndexRange().upperEndpoint(), 
                      currentPeriod.getIndexRange().upperEndpoint());
            
            // The cast makes the subtraction long arithmetic. For example, previous upper 120 and
            // current 118 give -2 (an older manifest), 120 and 120 give 0 (the same manifest), and
            // 125 gives 5 (fresh).
            Long numNewFragments = (long)currentPeriod.getIndexRange().upperEndpoint() - previousPeriod.getIndexRange().upperEndpoint();
            
            // A different last period id counts as fresh even when the fragment index did not
            // grow, because a new period was appended.
            if (previousPeriod.getId().equals(currentPeriod.getId()) && (numNewFragments <= 0)) {
                // Started only on the first stale manifest of a run, so elapsed time covers the
                // whole run rather than a single refresh.
                if (!mStopwatch.isRunning()) {
                    mStopwatch.start();
                }
                
                // Count number of stale manifests
                mConsecutiveStaleManifestCount++;
                
                // Right after the first stale manifest starts the stopwatch this is near zero; it
                // grows with each further stale refresh.
                final long timeElapsedNanos = mStopwatch.elapsed(TimeUnit.NANOSECONDS);
                final String error = String.format(Locale.US, "Stale manifest sequence, count:%d, timeElapsedMillis: %d, PeriodId: %s, " +
                               "Prev: %s, Current: %s, numNewFragments %d", mConsecutiveStaleManifestCount, TimeUnit.NANOSECONDS.toMillis(timeElapsedNanos),
                                currentPeriod.getId(), previousPeriod.getIndexRange(), currentPeriod.getIndexRange(), numNewFragments);

                DLog.logf(error);

                // A negative count is reported as StaleOldManifest, zero as StaleSameManifest.
                reportNonFatalError(numNewFragments < 0 ? "StaleOldManifest" : "StaleSameManifest", error, String.format(Locale.US, "Number of new fragments is %d", numNewFragments));
                mPlaybackPmetMetricReporter.reportLivePlaybackStaleManifestErrorEvent(numNewFragments, contentUrl.getCdnName(),
                                                        contentUrl.getOrigin(), mVideoSpecification.getTitleId());


                final ContentException contentException = new ContentException(ContentException.ContentError.LIVE_STALE_MANIFEST, error);

                // The event carries the consecutive count and elapsed nanoseconds so listeners can
                // decide on a restart; it is posted before the throw below.
                if (mConfig.isRestartOnStaleManifestEnabled()) {
                    final StaleManifestErrorEvent staleManifestErrorEvent = new StaleManifestErrorEvent(
                            new PlayableContent(mVideoSpecification.getTitleId(), mVideoSpecification.isTrailer()),
                            ContentSessionType.STREAMING,
                            contentException,
                            mConsecutiveStaleManifestCount,
                            timeElapsedNanos);

                    mContentManagementEventBus.postEvent(staleManifestErrorEvent);
                }

                // Thrown whenever the manifest is stale, whatever the restart and throw_exception
                // flags say, so the caller always learns that this refresh was stale.
                throw contentException;

            }

            // if there is fresh manifest and not stale anymore
            mStopwatch.reset();
            // Reached only for a fresh manifest, because the stale branch always throws; this ends
            // the stale run.
            mConsecutiveStaleManifestCount = 0;

            // The watchdog sees only fresh refreshes, with the same last periods used in the stale
            // comparison.
            if (mConfig.isNearStaleManifestDetectionEnabled()) {
                mNearStaleManifestWatchDog.observeAndReport(previousPeriod, currentPeriod, contentUrl.getCdnName(), contentUrl.getOrigin());
            }
        }
    }


    /**
     * Finds the first period that exists in both previous and current manifests.
     * </p>
     * If there is no intersection across manifests, the error is fatal when the current start period
     * is not before the previous one, otherwise the downloaded manifest is treated as stale.
     *
     * @return
     *      A pair representing the matching previous and current period indices.
     * @throws ContentException
     *      If there is no intersection across manifests.
     */
    private Pair<Integer, Integer> checkPeriodIntersections(final List<Period> previousPeriods,
                                                            final List<Period> currentPeriods,
                                                            final String streamIndexId) throws ContentException {
        // Null means no period id appears in both lists, which includes either list being empty.
        Pair<Integer, Integer> foundIndex = getFirstIntersectionIndex(previousPeriods, currentPeriods);
        if (foundIndex == null) {
            // A current start at or after the previous start means the live window has moved past
            // every previous period (FATAL). An earlier start means an older manifest was served
            // (ERROR).
            if (isCurrentPeriodAfterPreviousPeriod(previousPeriods, currentPeriods)) {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "no intersection across manifests, streamIndexId: %s, " +
                                        "previous periods: %s, " +
                                        "current periods: %s",
                                streamIndexId,
                                Joiner.on(",").join(getPeriodIds(previousPeriods)).toString(),
                                Joiner.on(",").join(getPeriodIds(currentPeriods)).toString()),
                        createErrorType(NO_INTERSECTION, streamIndexId),
                        ErrorLevel.FATAL);
    
            } else {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "no intersection across manifests but current start period is before than previous start period (manifest stale), "
                                + "streamIndexId: %s, " +
                                        "previous periods: %s, " +
                                        "current periods: %s",
                                streamIndexId,
                                Joiner.on(",").join(getPeriodIds(previousPeriods)).toString(),
                                Joiner.on(",").join(getPeriodIds(currentPeriods)).toString()),
                        createErrorType(NO_INTERSECTION_STALE_MANIFEST, streamIndexId),
                        ErrorLevel.ERROR);
            }
        }
        
        // Only reached with a non-null pair, because both branches above throw.
        return foundIndex;
    }

    private void checkPeriodsLowerBound(final Period previousPeriod,
                                        final Period currentPeriod,
                                        final boolean isFirstPeriod,
                                        final String streamIndexId) throws ContentException {
        // The first shared period may start later as the window slides forward; starting earlier
        // than before is only logged as a warning.
        if (isFirstPeriod) {
            if (previousPeriod.getIndexRange().lowerEndpoint() > currentPeriod.getIndexRange().lowerEndpoint()) {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "current first period starts before than the previous period, " +
                                        "streamIndexId: %s, periodId: %s, " +
                                        "previous index: %d, current index: %d",
                                streamIndexId, previousPeriod.getId(),
                                previousPeriod.getIndexRange().lowerEndpoint(), currentPeriod.getIndexRange().lowerEndpoint()),
                        createErrorType(CURRENT_FIRST_PERIOD_STARTS_AFTER_PREVIOUS, streamIndexId),
                        ErrorLevel.WARN);
            }
        } else {
            // Boxed endpoints, so equals is used rather than identity comparison; a mismatch is a
            // warning only.
            if (!previousPeriod.getIndexRange().lowerEndpoint().equals(currentPeriod.getIndexRange().lowerEndpoint())) {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "manifests have different start indexes, " +
                                        "streamIndexId: %s, periodId: %s, " +
                                        "previous index: %d, current index: %d",
                                streamIndexId, previousPeriod.getId(),
                                previousPeriod.getIndexRange().lowerEndpoint(), currentPeriod.getIndexRange().lowerEndpoint()),
                        createErrorType(PERIOD_START_TIME_MISMATCH, streamIndexId),
                        ErrorLevel.WARN);
            }
        }
    }

    private void checkPeriodsUpperBound(final Period previousPeriod,
                                        final Period currentPeriod,
                                        final boolean isLastPeriod,
                                        final String streamIndexId) throws ContentException {
        // The last period may grow at its end as new fragments arrive. Shrinking is an error:
        // previous upper 50 against current 48 throws, while 55 passes.
        if (isLastPeriod) {
            if (previousPeriod.getIndexRange().upperEndpoint() > currentPeriod.getIndexRange().upperEndpoint()) {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "previous last period ends after than the current period, " +
                                        "streamIndexId: %s, periodId: %s, " +
                                        "previous index: %d, current index: %d",
                                streamIndexId, previousPeriod.getId(),
                                previousPeriod.getIndexRange().upperEndpoint(), currentPeriod.getIndexRange().upperEndpoint()),
                        createErrorType(CURRENT_LAST_PERIOD_ENDS_BEFORE_PREVIOUS, streamIndexId),
                        ErrorLevel.ERROR);
            }
        } else {
            // Any period before the last is expected to be complete, so its end index must be
            // unchanged.
            if (!previousPeriod.getIndexRange().upperEndpoint().equals(currentPeriod.getIndexRange().upperEndpoint())) {
                throwInvalidOperationException(
                        String.format(Locale.US,
                                "manifests have different end indexes, " +
                                        "streamIndexId: %s, periodId: %s, " +
                                        "previous index: %d, current index: %d",
                                streamIndexId, previousPeriod.getId(),
                                previousPeriod.getIndexRange().upperEndpoint(), currentPeriod.getIndexRange().upperEndpoint()),
                        createErrorType(PERIOD_END_TIME_MISMATCH, streamIndexId),
                        ErrorLevel.ERROR);
            }
        }
    }

    /**
     * Returns currentPeriod so the caller can pass it back as the next previousPeriod. The first
     * call passes null and skips the check.
     */
    private Period checkTimeGapAcrossPeriods(@Nullable final Period previousPeriod,
                                             final Period currentPeriod,
                                             final String streamIndexId) throws ContentException {
        // Guava ranges are connected when they touch or overlap, so back-to-back periods such as
        // [0,10) and [10,20) pass, and only disjoint ranges with space between them are flagged.
        if (previousPeriod != null &&
                currentPeriod != null &&
                !previousPeriod.getTimeRangeInNanos().isConnected(currentPeriod.getTimeRangeInNanos())) {

            // Positive when the current period starts after the previous one ends; if the current
            // range lies wholly before the previous one, the value is negative and falls under the
            // threshold.
            final long periodDeltaInNanos = currentPeriod.getTimeRangeInNanos().lowerEndpoint() -
                    previousPeriod.getTimeRangeInNanos().upperEndpoint();

            // With the default 100 ms threshold (100,000,000 ns), a 50 ms gap only warns and a 150
            // ms gap throws an ERROR.
            final ErrorLevel errorLevel = periodDeltaInNanos > getGapPeriodThresholdTimeInNanos() ?
                    ErrorLevel.ERROR :
                    ErrorLevel.WARN;

            final String periodViewDetails = String.format(Locale.US,
                    "streamIndex: %s, last id: %s, current id: %s, last range: %s, current range: %s, delta: %d",
                    streamIndexId,
                    previousPeriod.getId(), currentPeriod.getId(),
                    previousPeriod.getTimeRangeInNanos(), currentPeriod.getTimeRangeInNanos(), periodDeltaInNanos);
            // Sent for every gap before the level is applied, so warnings also leave range details
            // on QoS.
            reportQoSError(INVALID_MANIFEST_REFRESH_DETAILS, periodViewDetails);
            
            throwInvalidOperationException(
                    String.format(Locale.US,"there is a time gap between periods on the current manifest, %s", periodViewDetails),
                    createErrorType(PERIOD_GAP, streamIndexId),
                    errorLevel);
        }
        return currentPeriod;
    }

    private String createErrorType(final String errorType, final String streamIndexId) {
        // Joins prefix and id with an underscore, e.g. PERIOD_GAP and the id give PERIOD_GAP_<id>.
        return String.format(Locale.US, "%s_%s", errorType, streamIndexId);
    }

    private String createQoSNote(final String errorType, final int errorCounter) {
        // With rethrowing enabled the note becomes e.g. PERIOD_GAP_<id>__[1-5]; otherwise it is
        // the error type alone.
        return mConfig.isThrowExceptionEnabled() ?
                String.format(Locale.US, "%s__[%s]", errorType, getErrorCountBucket(errorCounter)) :
                errorType;
    }

    private String createStreamIndexId(final StreamIndex streamIndex) {
        // A video index is identified by its type alone, since the current manifest has a single
        // video stream. Other indexes add language and fourCC so each audio track gets a distinct
        // id.
        return streamIndex.isVideo() ?
                streamIndex.getType().name() :
                String.format(Locale.US, "%s-%s-%s",
                        streamIndex.getType(), streamIndex.getLanguage(), streamIndex.getFourCC());
    }

    private Iterator<Period> createSubListIterator(final List<Period> periodList,
                                                   final int index) {
        // subList is a view over the period list, not a copy; the iterator starts at the matched
        // position.
        return periodList.subList(index, periodList.size()).iterator();
    }

    private String getErrorCountBucket(final int errorCounter) {
        // Buckets the counter: 3 gives "1-5", 7 gives "6-9", 12 gives "10+", and 0 or less gives
        // "non-positive".
        if (errorCounter >= 1 && errorCounter < 6) {
            return "1-5";
        } else if (errorCounter >= 6 && errorCounter < 10) {
            return "6-9";
        } else if (errorCounter >= 10) {
            return "10+";
        }
        return "non-positive";
    }

    /**
     * Returns the indices of any intersecting periods across the previous and the current versions
     * of a manifest who is on the same given {@link StreamIndex}.
     */
    @Nullable
    private Pair<Integer, Integer> getFirstIntersectionIndex(final List<Period> previousPeriods,
                                                             final List<Period> currentPeriods) {
        // Scans previous periods in order and, for each, every current period. The result is the
        // earliest previous period that also exists in current, paired with its first position
        // there.
        for (int i = 0; i < previousPeriods.size(); i++) {
            for (int j = 0; j < currentPeriods.size(); j++) {
                if (previousPeriods.get(i).getId().equals(currentPeriods.get(j).getId())) {
                    return new Pair<>(i, j);
                }
            }
        }
        return null;
    }

    @Nonnull
    private long getGapPeriodThresholdTimeInNanos() {
        // Converts the configured milliseconds to nanoseconds to match the period time ranges; 100
        // ms becomes 100,000,000 ns.
        return TimeUnit.MILLISECONDS.toNanos(mConfig.getGapBetweenPeriodsThresholdInMillis());
    }

    /**
     * Static helper that extracts the {@link Period} ids from the {@link PeriodAwareStreamIndex}.
     *
     * @param streamIndex
     *      StreamIndex that's suspected to contain {@link Period}s.
     * @return
     *      List of period IDs contained in the provided period as well-defined by its period-view.
     */
    @Nonnull
    public static List<String> getPeriodIds(final StreamIndex streamIndex) {
        // Public entry point for other code that needs the period ids of a stream index; a stream
        // index that is not period-aware gives an empty list.
        return getPeriodIds(getPeriods(streamIndex));
    }

    @Nonnull
    private static List<String> getPeriodIds(final List<Period> periods) {
        // A null period list gives an empty list rather than null, so callers can join the result
        // directly.
        final List<String> periodIdList = Lists.newLinkedList();
        if (periods != null) {
            for (final Period period : periods) {
                periodIdList.add(period.getId());
            }
        }
        return periodIdList;
    }

    /**
     * Static helper that safely extracts the {@link Period}s from the {@link PeriodAwareStreamIndex}.
     *
     * @param streamIndex
     *      StreamIndex that's suspected to contain {@link Period}s.
     * @return
     *      List of periods as well-defined by its period-view of the provided {@link StreamIndex}.
     */
    @Nonnull
    private static List<Period> getPeriods(final StreamIndex streamIndex) {
        // Only period-aware indexes carry a period view; any other index, or null, gives a new
        // empty list.
        if (!(streamIndex instanceof PeriodAwareStreamIndex)) {
            return Lists.newLinkedList();
        }

        final PeriodAwareStreamIndex periodAwareStreamIndex = (PeriodAwareStreamIndex) streamIndex;
        // Returns the period view's own list, which the iterators above then walk.
        return periodAwareStreamIndex.getPeriodView().getPeriods();
    }

    private int increaseErrorCounter() {
        // Pre-increment, so the first counted error carries 1.
        return ++mErrorCounter;
    }

    private boolean isCurrentPeriodAfterPreviousPeriod(final List<Period> previousPeriods,
                                                       final List<Period> currentPeriods) {
        // Empty lists return false, which sends the caller to the stale-manifest (ERROR) branch
        // rather than the FATAL one.
        if (previousPeriods.isEmpty() || currentPeriods.isEmpty()) {
            return false;
        }
        // Compares the start times in nanoseconds of the two first periods; equal starts count as
        // "after".
        return currentPeriods.get(0).getTimeRangeInNanos().lowerEndpoint() >=
                previousPeriods.get(0).getTimeRangeInNanos().lowerEndpoint();
    }

    private void reportNonFatalError(@Nonnull final String method,
                                     @Nonnull final String error,
                                     @Nonnull final String errorDetail) {
        if (mPlaybackEventReporter != null) {
            // Stale manifests are reported through this path as errors, with the title id of the
            // video specification.
            mPlaybackEventReporter.reportError(
                    method,
                    error,
                    errorDetail,
                    mVideoSpecification.getTitleId(),
                    false);
        }
    }

    private void reportQoSError(@Nonnull final String errorType, @Nonnull final String errorMsg) {
        if (mPlaybackEventReporter != null) {
            // Sent as an Information QoS metric carrying the error type and message.
            mPlaybackEventReporter.reportMetric(QOSEventName.Information.name(),
                    errorType, null, errorMsg, null);
        }
    }

    private void resetErrorCounter() {
        mErrorCounter = 0;
    }

    private void throwInvalidOperationException(final String errorMsg,
                                                final String errorType,
                                                final ErrorLevel errorLevel) throws ContentException {
        // WARN only logs: it is not counted, not reported on QoS and not thrown.
        if (errorLevel == ErrorLevel.WARN) {
            DLog.warnf("invalid manifest, " + errorMsg);
            return;
        }
        // ERROR and FATAL both raise the counter and report it on QoS before throwing.
        final int errorCounter = increaseErrorCounter();
        DLog.errorf("invalid manifest, %s, error counter: %d", errorMsg, errorCounter);
        reportQoSError(INVALID_MANIFEST_REFRESH, createQoSNote(errorType, errorCounter));

        // Marked fatal only for FATAL; no URL is attached.
        throw new InvalidManifestRefreshOperationException(
                errorMsg, errorType, errorCounter, errorLevel == ErrorLevel.FATAL, null);
    }

    /**
     * This method iterates through all streams commonly available with the previously downloaded
     * manifest and runs validations against the refreshed manifest.
     * </p>
     * If there are any errors, throws an {@link InvalidManifestRefreshOperationException} or just
     * reports on QoS and moves on, based on the current configuration.
     *
     * @param previousManifest
     *          The old version of the manifest that's to be replaced with the current
     *          (refreshed/latest) one.
     * @param currentManifest
     *          The new version (refresh) of the manifest.
     *
     * @throws ContentException
     *          If there any rule violations identified with the current manifest.
     */
    public void validate(
            final Manifest previousManifest,
            final Manifest currentManifest,
            final ContentUrl contentUrl) throws ContentException {

        // When disabled, no period rules run and the error counter is left as it is.
        if (mConfig.isManifestValidationEnabled()) {
            // Only streams present in the previous manifest are checked; streams that are neither
            // video nor audio are skipped, and streams new in the current manifest are not
            // examined here.
            for (final StreamIndex streamIndex : previousManifest.getStreams()) {
                try {
                    if (streamIndex.isVideo()) {
                        // Every previous video index is compared against the current manifest's
                        // single video stream.
                        validate(streamIndex, currentManifest.getVideoStream());
                    } else if (streamIndex.isAudio()) {
                        // Audio tracks are matched by fourCC and language, so a track whose codec
                        // or language changed counts as missing.
                        final StreamIndex newAudioStreamIndex =
                                currentManifest.getAudioStream(streamIndex.getFourCC(), streamIndex.getLanguage());
                        if (newAudioStreamIndex != null) {
                            validate(streamIndex, newAudioStreamIndex);
                        } else {
                            throwInvalidOperationException(
                                    String.format(Locale.US,
                                            "audio streamIndex is missing, fourCC: %s, language: %s",
                                            streamIndex.getFourCC(), streamIndex.getLanguage()),
                                    MISSING_AUDIO_STREAM,
                                    ErrorLevel.ERROR);
                        }
                    }
                } catch (final InvalidManifestRefreshOperationException e) {
                    // The private validate throws only through throwInvalidOperationException, so
                    // every period rule failure lands here. When rethrowing is off, the loop goes
                    // on with the next stream.
                    if (mConfig.isThrowExceptionEnabled()) {
                        throw e;
                    }
                }
            }
            // Reached only when no exception was rethrown. After a rethrow the counter keeps
            // growing across calls, so the QoS bucket reflects repeated failures.
            resetErrorCounter();
        }

        if (mConfig.isStaleManifestdetectionEnabled()) {
            // Runs after period validation and only if it did not rethrow, and compares video
            // streams only.
            checkStaleManifest(previousManifest.getVideoStream(), currentManifest.getVideoStream(), contentUrl);
        }
    }

    /**
     * Exception type that's thrown whenever the dynamic manifest refresh operation encounters illegal changes.
     */
    public static class InvalidManifestRefreshOperationException extends ContentException {

        /**
         * Prefixed error type, e.g. PERIOD_GAP_<streamIndexId> or MISSING_AUDIO_STREAM.
         */
        private final String mErrorType;
        /**
         * Value of the validator's error counter when this exception was raised, starting at 1.
         */
        private final int mErrorCounter;
        /**
         * True only for the FATAL no-intersection case, where the window moved past all previous
         * periods.
         */
        private final boolean mIsFatal;

        public InvalidManifestRefreshOperationException(@Nonnull final String msg,
                                                        @Nonnull final String errorType,
                                                        final int errorCounter,
                                                        final boolean isFatal,
                                                        @Nullable final URL url) {
            // Always reported as a malformed manifest, with no cause; the URL may be null.
            super(ContentError.MALFORMED_MANIFEST, Preconditions.checkNotNull(msg, "msg"), null, url);
            // A null error type fails here with "errorCode" as the message.
            mErrorType = Preconditions.checkNotNull(errorType, "errorCode");
            mErrorCounter = errorCounter;
            mIsFatal = isFatal;
        }

        /**
         * The error counter which keeps on incrementing with each manifest validation error.
         */
        public int getErrorCounter() { return mErrorCounter; }

        /**
         * Returns a unique error code, a failure code semantic depends on the exact behavior of the
         * rule that triggered this exception.
         */
        public String getErrorType() { return mErrorType; }

        /**
         * Returns {@code true} if the underlying manifest validation failure can be treated as fatal,
         * {@code false} otherwise.
         */
        public boolean isFatal() { return mIsFatal; }
    }

    /**
     * This enum specifies possible choices for the severity of an error that is encountered.
     * {@link #WARN} means log and ignore the error.
     * {@link #ERROR} means throw an exception.
     * {@link #FATAL} means throw an exception that is flagged as fatal.
     *
     */
    private enum ErrorLevel { WARN, ERROR, FATAL }
}
