package com.amazon.avod.pmet;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A singleton class used for reporting PMET metrics from Playback
 */
public class PlaybackPmetMetricReporter {

    // Value used for a CDN or OriginId pivot that is not known.
    @VisibleForTesting
    static final String EMPTY_STRING = "";

    // When a metric pivot value is found that does not match our whitelist of known metric pivot
    // values, the value is replaced with NON_WHITELISTED_VALUE.  The "unexpected" CDN / Origin
    // pivot value is not reported.
    @VisibleForTesting
    static final String NON_WHITELISTED_VALUE = "Other";

    // When a ReportableString pivot value is unavailable,  the value is replaced with
    // UNAVAILABLE_REPORTABLE_STRING.
    @VisibleForTesting
    static final ReportableString UNAVAILABLE_REPORTABLE_STRING = new ReportableString(
            EMPTY_STRING, ImmutableSet.<String>of(), "Unavailable");

    /**
     * All flags and whitelists are copied out of the config once, in the constructor, and never
     * re-read, so config changes after first use do not affect this instance.
     */
    private final boolean mIsBufferingEventPmetReportingEnabled;

    private final boolean mIsPlaybackSessionsPmetReportingHighPriority;

    private final boolean mIsPmetReportingCdnOriginPivotsEnabled;

    private final boolean mIsPmetReportingCoreMetricsTitleIdPivotEnabled;

    private final boolean mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled;

    private final Set<String> mCdnPivotsWhitelist;

    private final Set<String> mOriginPivotsWhitelist;

    private final Set<String> mTitleIdPivotsWhitelist;

    /**
     * @param playbackPmetReportingConfig a {@link PlaybackPmetReportingConfig} instance.  Cannot
     *                                    be {@code null}.
     */
    private PlaybackPmetMetricReporter(@Nonnull final PlaybackPmetReportingConfig playbackPmetReportingConfig) {
        // Fails fast on a missing config, because every report method reads these fields without
        // further checks.
        Preconditions.checkNotNull(playbackPmetReportingConfig, "playbackPmetReportingConfig");
        mIsBufferingEventPmetReportingEnabled = playbackPmetReportingConfig
                .isBufferingEventPmetReportingEnabled();
        mIsPlaybackSessionsPmetReportingHighPriority = playbackPmetReportingConfig
                .isPlaybackSessionsPmetReportingHighPriority();
        mIsPmetReportingCdnOriginPivotsEnabled = playbackPmetReportingConfig
                .isPmetReportingCdnOriginPivotsEnabled();
        mIsPmetReportingCoreMetricsTitleIdPivotEnabled = playbackPmetReportingConfig
                .isPmetReportingCoreMetricsTitleIdPivotEnabled();
        mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled = playbackPmetReportingConfig
                .isPmetReportingSecondaryMetricsTitleIdPivotEnabled();
        // The whitelist sets are stored as given and passed into every CdnPivot, OriginPivot and
        // TitleIdPivot built by this class.
        mCdnPivotsWhitelist = playbackPmetReportingConfig.getPmetCdnPivotsWhitelist();
        mOriginPivotsWhitelist = playbackPmetReportingConfig.getPmetOriginPivotsWhitelist();
        mTitleIdPivotsWhitelist = playbackPmetReportingConfig.getPmetTitleIdPivotsWhitelist();
    }


    /**
     * Returns the singleton object of this class.
     *
     * @return the singleton object of this class (non-{@code null}).
     */
    @Nonnull
    public static PlaybackPmetMetricReporter getInstance() {
        // The holder class is initialized by the JVM on the first call here, so the config is read
        // once, lazily and thread-safely, and every flag and whitelist below stays fixed for the
        // life of the process.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reports a PMET metric to the {@link Profiler}, using the "CounterWithParameters"
     * methodology, with CDN and Origin Id pivots. The parameters require a {@code metric},
     * required list of name only parameters, and a {@code contentType} list of pivot values.
     *
     * @param metric the {@link EnumeratedPlaybackPmetMetrics} metric to report (non-{@code null}).
     * @param requiredNameParameters required parameters (non-{@code null}).
     * @param contentType Content type pivot value (non-{@code null})
     * @param cdnPivotValue CDN pivot value.
     * @param originPivotValue Origin pivot value
     */
    private void reportCounterWithCdnOriginPivots(
            @Nonnull final EnumeratedPlaybackPmetMetrics metric,
            @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
            @Nonnull final ContentTypePivot contentType,
            @Nullable final String cdnPivotValue,
            @Nullable final String originPivotValue) {
        // Only these three arguments are required. Null CDN and Origin values are passed unchanged
        // to the pivot constructors.
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        // Only do this if the CDN / Origin pivoting is enabled and this is a live stream
        if (mIsPmetReportingCdnOriginPivotsEnabled && contentType == ContentTypePivot.LIVE) {
            // The grouping is two inner lists, CDN first, then Origin, each with one pivot.
            // Non-LIVE content or a disabled flag reports nothing here, so VOD callers only get
            // the content-type metric.
            Profiler.reportCounterWithParameters(
                    metric,
                    requiredNameParameters,
                    ImmutableList.<ImmutableList<MetricParameter>>of(
                            ImmutableList.of(new CdnPivot(cdnPivotValue, mCdnPivotsWhitelist)),
                            ImmutableList.of(new OriginPivot(originPivotValue, mOriginPivotsWhitelist))));
        }
    }

    /**
     * Reports a PMET metric to the {@link Profiler}, using the "CounterWithParameters"
     * methodology, with an additional content type pivot (Live vs VOD). The parameters require a
     * {@code metric}, required list of name only parameters, and a {@code contentType} pivot value.
     *
     * @param metric the {@link EnumeratedPlaybackPmetMetrics} metric to report (non-{@code null}).
     * @param requiredNameParameters required parameters (non-{@code null}).
     * @param contentType pivot value (non-{@code null}).
     */
    private void reportCounterWithContentTypePivot(
            @Nonnull final EnumeratedPlaybackPmetMetrics metric,
            @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
            @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        // This variant is never gated by a flag: every public report method that calls it emits
        // this metric unconditionally. The grouping is an empty inner list, then one holding only
        // the content type.
        Profiler.reportCounterWithParameters(
                metric,
                requiredNameParameters,
                ImmutableList.<ImmutableList<MetricParameter>>of(
                        ImmutableList.of(),
                        ImmutableList.of(contentType)));
    }

    /**
     * Reports a PMET metric to the {@link Profiler}, using the "CounterWithParameters"
     * methodology, with Title Id, CDN and Origin Id pivots. The parameters require a {@code metric},
     * required list of name only parameters, and a {@code contentType} list of pivot values.
     *
     * @param isTitleIdPivotEnabled whether to report the metrics with the Title Id pivot on top of
     *                              the other dimensions.
     * @param metric the {@link EnumeratedPlaybackPmetMetrics} metric to report (non-{@code null}).
     * @param requiredNameParameters required parameters (non-{@code null}).
     * @param contentType Content type pivot value (non-{@code null}).
     * @param cdnPivotValue CDN pivot value.
     * @param originPivotValue Origin pivot value.
     * @param titleId Title Id of the media content
     */
    private void reportCounterWithTitleIdCdnOriginPivots(
            final boolean isTitleIdPivotEnabled,
            @Nonnull final EnumeratedPlaybackPmetMetrics metric,
            @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
            @Nonnull final ContentTypePivot contentType,
            @Nullable final String cdnPivotValue,
            @Nullable final String originPivotValue,
            @Nullable final String titleId) {
        // titleId, cdnPivotValue and originPivotValue may be null and go unchecked into the pivot
        // constructors.
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        // Only do this if the CDN / Origin pivoting and Title Id pivoting are both enabled and this
        // is a live stream
        if (mIsPmetReportingCdnOriginPivotsEnabled && isTitleIdPivotEnabled
                && contentType == ContentTypePivot.LIVE) {

            // requiredNameParameters is immutable, so it is copied into a builder so the title id
            // pivot can be appended after the caller's name parameters, keeping their order.
            final ImmutableList.Builder<MetricParameter> nameParameters = ImmutableList.builder();
            for (MetricParameter nameParam : requiredNameParameters) {
                nameParameters.add(nameParam);
            }
            nameParameters.add(new TitleIdPivot(titleId, mTitleIdPivotsWhitelist));

            // The grouping is an empty inner list, then CDN, then Origin. This differs from the
            // plain CDN/Origin variant, which has no leading empty list, so the two layouts must
            // not be swapped.
            Profiler.reportCounterWithParameters(
                    metric,
                    nameParameters.build(),
                    ImmutableList.<ImmutableList<MetricParameter>>of(
                            ImmutableList.of(),
                            ImmutableList.of(new CdnPivot(cdnPivotValue, mCdnPivotsWhitelist)),
                            ImmutableList.of(new OriginPivot(originPivotValue, mOriginPivotsWhitelist))));
        }
    }

    /**
     * Logs a Playback fragment quality metric event.  Reports to both ContentType and CDN / Origin
     * dimensions for improved fragment quality metrics.
     *
     * @param resolution non-{@code null} {@link VideoResolution.ResolutionBand} enum.
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportLivePlaybackFragmentQuality(@Nonnull VideoResolution.ResolutionBand resolution,
                @Nullable final String cdnPivotValue, @Nullable final String originPivotValue,
                @Nullable final String titleId) {
        Preconditions.checkNotNull(resolution, "videoResolution");

        // LIVE is hard-coded for all three tiers, so the CDN/Origin and title id tiers depend only
        // on the config flags.
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY,
                ImmutableList.<MetricParameter>of(Separator.COLON, resolution),
                ContentTypePivot.LIVE);

        reportCounterWithCdnOriginPivots(
                EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(Separator.COLON, resolution),
                ContentTypePivot.LIVE,
                cdnPivotValue,
                originPivotValue);

        // Fragment quality uses the secondary-metrics title id flag, as do slow manifest, stale
        // manifest and player restart.
        reportCounterWithTitleIdCdnOriginPivots(
                mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY_TITLEID_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(Separator.COLON, resolution),
                ContentTypePivot.LIVE,
                cdnPivotValue,
                originPivotValue,
                titleId);
    }

    /**
     * Logs a Playback slow Live manifest task.  Reports to both ContentType and CDN / Origin
     * dimensions.
     *
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportLivePlaybackSlowManifestEvent(@Nullable final String cdnPivotValue,
            @Nullable final String originPivotValue, @Nullable final String titleId) {
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST,
                ImmutableList.<MetricParameter>of(), ContentTypePivot.LIVE);

        reportCounterWithCdnOriginPivots(
                EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(), ContentTypePivot.LIVE, cdnPivotValue,
                originPivotValue);

        reportCounterWithTitleIdCdnOriginPivots(
                mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST_TITLEID_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(), ContentTypePivot.LIVE, cdnPivotValue,
                originPivotValue, titleId);
    }

    /**
     * Log a Playback error type of "stale manifest error" event.  There are two types of this error,
     * for a stale manifest with the same merge ID, and for the case of a stale manifest with an
     * older merge ID.
     *
     * @param manifestDelta Playlist delta of top-level manifests.
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportLivePlaybackStaleManifestErrorEvent(long manifestDelta,
            @Nullable final String cdnPivotValue, @Nullable final String originPivotValue,
            @Nullable final String titleId) {
        final EnumeratedPlaybackPmetMetrics metricType;
        // A negative delta selects the OLD metric family. Zero or positive selects SAME. The same
        // test is repeated for each tier below and must stay identical so all three tiers count
        // the same event.
        if (manifestDelta < 0) {
            metricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST;
        } else {
            metricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST;
        }

        reportCounterWithContentTypePivot(
                metricType,
                ImmutableList.<MetricParameter>of(),
                ContentTypePivot.LIVE);

        final EnumeratedPlaybackPmetMetrics metricTypeCdnOrigin;
        if (manifestDelta < 0) {
            metricTypeCdnOrigin = EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST_CDN_ORIGIN;
        } else {
            metricTypeCdnOrigin = EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST_CDN_ORIGIN;
        }

        reportCounterWithCdnOriginPivots(
                metricTypeCdnOrigin,
                ImmutableList.<MetricParameter>of(),
                ContentTypePivot.LIVE,
                cdnPivotValue,
                originPivotValue);

        final EnumeratedPlaybackPmetMetrics metricTypeTitleId;
        if (manifestDelta < 0) {
            metricTypeTitleId = EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST_TITLEID_CDN_ORIGIN;
        } else {
            metricTypeTitleId = EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST_TITLEID_CDN_ORIGIN;
        }

        reportCounterWithTitleIdCdnOriginPivots(
                mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                metricTypeTitleId,
                ImmutableList.<MetricParameter>of(),
                ContentTypePivot.LIVE,
                cdnPivotValue,
                originPivotValue,
                titleId);
    }

    /**
     * Logs an AVSM playback error metric event.
     *
     * @param errorCode non-{@code null} {@link MediaErrorCode} enum.
     * @param contentType Content type of the media content (LIVE vs VOD)
     */
    public void reportPlaybackAVSMErrorEvent(@Nonnull final MediaErrorCode errorCode,
                                             @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        // The colon separator precedes the error code in the name parameters, the same shape used
        // for the other error and resolution metrics.
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_AVSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode), contentType);
    }

    /**
     * Logs an CRSM playback error metric event.
     *
     * @param errorCode non-{@code null} {@link MediaErrorCode} enum.
     * @param contentType Content type of the media content (LIVE vs VOD)
     */
    public void reportPlaybackCRSMErrorEvent(@Nonnull final MediaErrorCode errorCode,
                                             @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_CRSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode), contentType);
    }

    /**
     * Logs an Fatal playback error metric event.
     *
     * @param contentType Content type of the media content (LIVE vs VOD)
     */
    public void reportPlaybackFatalErrorEvent(@Nonnull final ContentTypePivot contentType) {
        // This overload reports only the content-type metric, with no CDN, Origin or title id
        // tiers.
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR,
                ImmutableList.<MetricParameter>of(), contentType);
    }

    /**
     * Logs an Fatal playback error metric event.
     *
     * @param contentType Content type of the media content (LIVE vs VOD)
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportPlaybackFatalErrorEvent(@Nonnull final ContentTypePivot contentType,
            @Nullable final String cdnPivotValue, @Nullable final String originPivotValue,
            @Nullable final String titleId) {

        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR,
                ImmutableList.<MetricParameter>of(), contentType);

        reportCounterWithCdnOriginPivots(
                EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(), contentType, cdnPivotValue, originPivotValue);

        // Fatal errors use the core-metrics title id flag, as do session and buffering events, so
        // they can be enabled separately from the secondary group.
        reportCounterWithTitleIdCdnOriginPivots(
                mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR_TITLEID_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(), contentType, cdnPivotValue, originPivotValue,
                titleId);
    }

    /**
     * Logs an PLSM playback error metric event.
     *
     * @param errorCode non-{@code null} {@link MediaInternalErrorCode} enum.
     * @param contentType Content type of the media content (LIVE vs VOD)
     */
    public void reportPlaybackPLSMErrorEvent(
            @Nonnull final MediaInternalErrorCode errorCode,
            @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode), contentType);
    }

    /**
     * Reports a PMET metric indicating a session was started.
     *
     * @param contentType Content type of the media content (LIVE vs VOD)
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportPlaybackSessionEvent(@Nonnull final ContentTypePivot contentType,
            @Nullable final String cdnPivotValue, @Nullable final String originPivotValue,
            @Nullable final String titleId) {
        // If this option is turned on report the session PMETs as high priority, otherwise
        // report as normal priority.
        final EnumeratedPlaybackPmetMetrics sessionPlayingMetricType;
        final EnumeratedPlaybackPmetMetrics sessionPlayingCdnOriginMetricType;
        final EnumeratedPlaybackPmetMetrics sessionPlayingTitleIdCdnOriginMetricType;

        Preconditions.checkNotNull(contentType, "contentType");
        // One flag picks the metric for all three tiers together, so a session is never counted at
        // high priority in one tier and normal priority in another.
        if (mIsPlaybackSessionsPmetReportingHighPriority) {
            // The three metric constants chosen here must stay in the same priority family as each
            // other.
            sessionPlayingMetricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH;
            sessionPlayingCdnOriginMetricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_CDN_ORIGIN;
            sessionPlayingTitleIdCdnOriginMetricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_TITLEID_CDN_ORIGIN;
        } else {
            sessionPlayingMetricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL;
            sessionPlayingCdnOriginMetricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_CDN_ORIGIN;
            sessionPlayingTitleIdCdnOriginMetricType = EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_TITLEID_CDN_ORIGIN;
        }

        reportCounterWithContentTypePivot(sessionPlayingMetricType,
                ImmutableList.<MetricParameter>of(), contentType);

        reportCounterWithCdnOriginPivots(sessionPlayingCdnOriginMetricType,
                ImmutableList.<MetricParameter>of(), contentType, cdnPivotValue, originPivotValue);

        reportCounterWithTitleIdCdnOriginPivots(mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                sessionPlayingTitleIdCdnOriginMetricType, ImmutableList.<MetricParameter>of(),
                contentType, cdnPivotValue, originPivotValue, titleId);
    }

    /**
     * Logs an unexpected buffering event during playback.  Note, this is supported behind a config
     * flag.
     *
     * @param contentType Content type of the media content (LIVE vs VOD)
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportPlaybackUnexpectedBufferingEvent(@Nonnull final ContentTypePivot contentType,
                @Nullable final String cdnPivotValue, @Nullable final String originPivotValue,
                @Nullable final String titleId) {
        Preconditions.checkNotNull(contentType, "contentType");

        // When buffering reporting is disabled, nothing is emitted at all, not even the
        // content-type metric that other events always report.
        if (mIsBufferingEventPmetReportingEnabled) {
            reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER,
                    ImmutableList.<MetricParameter>of(), contentType);

            reportCounterWithCdnOriginPivots(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN,
                    ImmutableList.<MetricParameter>of(), contentType, cdnPivotValue,
                    originPivotValue);

            reportCounterWithTitleIdCdnOriginPivots(
                    mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN,
                    ImmutableList.<MetricParameter>of(), contentType, cdnPivotValue,
                    originPivotValue, titleId);
        }
    }

    /**
     * Logs an VDSM playback error metric event.
     *
     * @param errorCode non-{@code null} {@link MediaErrorCode} enum.
     * @param contentType Content type of the media content (LIVE vs VOD)
     */
    public void reportPlaybackVDSMErrorEvent(@Nonnull final MediaErrorCode errorCode,
            @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_VDSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode), contentType);
    }

    /**
     * Logs a VDSM playback error metric event.
     *
     * @param error non-{@code null} {@link ReportableString}.
     * @param contentType Content type of the media content (LIVE vs VOD)
     */
    public void reportPlaybackVDSMErrorEvent(@Nonnull final ReportableString error,
                                             @Nonnull final ContentTypePivot contentType) {
        // The ReportableString overload reports a different metric from the MediaErrorCode
        // overload, so the two do not share counts.
        Preconditions.checkNotNull(error, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_VDSM_ERROR,
                ImmutableList.<MetricParameter>of(Separator.COLON, error), contentType);
    }

    /**
     * Logs a player restart event.
     *
     * @param restartType type of player restart event (non-{@code null}).
     * @param contentType Content type of the media content (LIVE vs VOD)
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportPlayerRestartEvent(@Nonnull final ReportableString restartType,
                @Nonnull final ContentTypePivot contentType,
                @Nullable final String cdnPivotValue, @Nullable final String originPivotValue,
                @Nullable final String titleId) {
        Preconditions.checkNotNull(restartType, "restartType");
        Preconditions.checkNotNull(contentType, "contentType");

        // The restart type is a name parameter in all three tiers, so the same restart type is
        // counted under each.
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART,
                ImmutableList.<MetricParameter>of(Separator.COLON, restartType), contentType);

        reportCounterWithCdnOriginPivots(
                EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(Separator.COLON, restartType), contentType,
                cdnPivotValue, originPivotValue);

        reportCounterWithTitleIdCdnOriginPivots(
                mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART_TITLEID_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(Separator.COLON, restartType), contentType,
                cdnPivotValue, originPivotValue, titleId);
    }

    /**
     * Report a playback performance timer-based metric to PMET.
     * The metric name will reported as :
     * &lt;metric name&gt;[:&lt;qualifier&gt;]
     *
     * @param metric {@link PlaybackPmetMetric} to report,
     *               with a user-facing name (non-{@code null}).
     * @param qualifier optional qualifier to append in the metric's name (e.g. audio/subtitle
     *                  language, etc.); will be appended if non-{@code null}.
     * @param timeInMillis execution time for the metric in milliseconds.
     * @param contentType Content type of the media content (LIVE vs VOD)
     * @param cdnPivotValue CDN pivot value
     * @param originPivotValue Origin pivot value
     * @param titleId Title Id of the media content
     */
    public void reportTimerMetric(@Nonnull final PlaybackPmetMetric metric,
            @Nullable final String qualifier, final long timeInMillis,
            @Nonnull final ContentTypePivot contentType, @Nullable final String cdnPivotValue,
            @Nullable final String originPivotValue, @Nullable final String titleId) {
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(contentType, "contentType");

        // Timer metric with the content type dimension
        final String metricName = metric.getMetricName();
        // A null qualifier adds nothing to the name. Otherwise it is appended after a colon, for
        // example metric name "Foo" with qualifier "en" becomes "Foo:en".
        final String qualifierName = ((qualifier != null) ? String.format(":%s", qualifier) : "");
        // The legacy timer always carries a "Counter" dimension and a content-type dimension built
        // from "ContentType:" plus the content type's string form.
        final DurationMetric durationMetricLegacy = new DurationMetric(
                String.format("%s%s", metricName, qualifierName),
                ImmutableList.of("Counter", String.format(
                        "%s%s", "ContentType:", contentType)),
                timeInMillis);

        // Reported for every call, regardless of any flag or content type.
        Profiler.reportTimerMetric(durationMetricLegacy);

        // If CDN and Origin pivots are enabled, and the stream is Live, report the timer metric
        // in the new CDN/Origin style
        if (mIsPmetReportingCdnOriginPivotsEnabled && contentType == ContentTypePivot.LIVE) {
            final String cdnOriginMetricName = metric.getMetricName();
            final String cdnOriginQualifierName = ((qualifier != null) ?
                    String.format(":%s", qualifier) : "");
            // Dimensions here are "CDN:" and "Origin:" each followed by the pivot's reportable
            // string, with whitelisting handled by the pivot objects.
            final DurationMetric durationMetricCdnOrigin = new DurationMetric(
                    String.format("%s%s", cdnOriginMetricName, cdnOriginQualifierName),
                    ImmutableList.of(
                            String.format("%s%s",
                                    "CDN:",
                                    new CdnPivot(cdnPivotValue, mCdnPivotsWhitelist)
                                            .toReportableString()),
                            String.format("%s%s",
                                    "Origin:",
                                    new OriginPivot(originPivotValue, mOriginPivotsWhitelist)
                                            .toReportableString())),
                    timeInMillis);

            Profiler.reportTimerMetric(durationMetricCdnOrigin);

            // If both CDN / Origin and Title Id pivots are enabled, report the timer metric
            // in the new Title Id style
            if (mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled) {
                final String titleIdMetricName = metric.getMetricName();
                final String titleIdQualifierName = ((qualifier != null) ?
                        String.format(":%s", qualifier) : "");
                // The title id pivot's reportable string is concatenated directly onto the name
                // and qualifier, not added as a dimension. The CDN and Origin dimensions match the
                // tier above, with "Counter" in front.
                final DurationMetric durationMetricTitleId = new DurationMetric(
                        String.format("%s%s%s", titleIdMetricName, titleIdQualifierName,
                                new TitleIdPivot(titleId, mTitleIdPivotsWhitelist).toReportableString()),
                        ImmutableList.of(
                                "Counter",
                                String.format("%s%s",
                                        "CDN:",
                                        new CdnPivot(cdnPivotValue, mCdnPivotsWhitelist)
                                                .toReportableString()),
                                String.format("%s%s",
                                        "Origin:",
                                        new OriginPivot(originPivotValue, mOriginPivotsWhitelist)
                                                .toReportableString())),
                        timeInMillis);

                Profiler.reportTimerMetric(durationMetricTitleId);
            }
        }
    }

    /**
     * The singleton holder class of this class.
     */
    private static final class SingletonHolder {

        /**
         * The single instance of {@link PlaybackPmetMetricReporter}, constructed from the singleton
         * instance of {@link PlaybackPmetReportingConfig}.
         */
        private static final PlaybackPmetMetricReporter INSTANCE = new PlaybackPmetMetricReporter(
                PlaybackPmetReportingConfig.getInstance());
    }
}
