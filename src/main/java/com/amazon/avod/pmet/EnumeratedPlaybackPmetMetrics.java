/*
 * Declares the playback counter metrics as enum constants. Each constant pairs a name template
 * built from a PlaybackPmetMetric base name, value templates mapping Pivot keys to pivot classes,
 * and a priority. Many base names come in three variants: one pivoted by ContentTypePivot, one by
 * CdnPivot and OriginPivot on emptyBuilder, and one that adds TitleIdPivot to the name and pivots
 * CDN and Origin on defaultBuilder. Callers pick a constant and call format; it hands the
 * parameters to the stored templates and wraps the results in a ValidatedCounterMetric tagged with
 * the PLAYBACK component and the constant's priority.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.MetricPriority;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Enumeration for general purpose Playback PMET Pivot metrics.
 */
public enum EnumeratedPlaybackPmetMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Session-playing counter at NORMAL priority, pivoted by content type. Its name and value
     * templates are the same as those of PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL(
        new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * The CDN and Origin variant uses emptyBuilder where the content-type and title-id variants
     * use defaultBuilder. Its CDN: and Origin: keys take CdnPivot and OriginPivot.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
        MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * In the title-id variant, TitleIdPivot sits in the name template's parameter list, not among
     * the value pivots. Callers therefore pass it among nameParameters, while CDN and Origin stay
     * value pivots on defaultBuilder.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_TITLEID_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName(),
                ImmutableList.of(TitleIdPivot.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),

    /**
     * Identical to the NORMAL session-playing constant except for MetricPriority.HIGH. Priority is
     * the only field that differs between the two formatted metrics.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH(
        new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.HIGH
    ),
    /**
     * HIGH-priority counterpart of the CDN and Origin session-playing variant.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
        MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.HIGH
    ),
    /**
     * HIGH-priority counterpart of the title-id session-playing variant. Every constant after this
     * one has a single priority per variant.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName(),
                    ImmutableList.of(TitleIdPivot.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH
    ),
    /**
     * All three unexpected-buffer variants are HIGH priority.
     */
    PLAYBACK_UNEXPECTED_BUFFER(
        new MetricNameTemplate(PlaybackPmetMetric.UNEXPECTED_BUFFER.getMetricName()),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.HIGH
    ),
    /**
     * Same CDN and Origin layout on emptyBuilder as the session-playing variant.
     */
    PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.UNEXPECTED_BUFFER.getMetricName()),
        MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.HIGH
    ),
    /**
     * TitleIdPivot is again the only name parameter, so the base name is followed directly by the
     * title id parameter.
     */
    PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.UNEXPECTED_BUFFER.getMetricName(), 
                ImmutableList.of(TitleIdPivot.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(), 
        MetricPriority.HIGH
    ),
    /**
     * Fatal-error counters follow the same three-variant layout as unexpected buffers, also at
     * HIGH priority.
     */
    PLAYBACK_FATAL_ERROR(
        new MetricNameTemplate(PlaybackPmetMetric.FATAL_ERROR.getMetricName()),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.HIGH
    ),
    PLAYBACK_FATAL_ERROR_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.FATAL_ERROR.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH
    ),
    PLAYBACK_FATAL_ERROR_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.FATAL_ERROR.getMetricName(),
                    ImmutableList.of(TitleIdPivot.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH
    ),
    /**
     * The error-code counters put a Separator and an error-code type after the base name. They
     * have only the content-type variant, with no CDN, Origin or title-id forms.
     */
    PLAYBACK_CRSM_ERROR_CODE(
        new MetricNameTemplate(PlaybackPmetMetric.CRSM_ERROR.getMetricName(),
            ImmutableList.of(Separator.class, MediaErrorCode.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * Same shape as the CRSM constant, using the AVSM base name.
     */
    PLAYBACK_AVSM_ERROR_CODE(
        new MetricNameTemplate(PlaybackPmetMetric.AVSM_ERROR.getMetricName(),
            ImmutableList.of(Separator.class, MediaErrorCode.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * The VDSM base name backs two constants; this one takes a MediaErrorCode after the separator.
     */
    PLAYBACK_VDSM_ERROR_CODE(
        new MetricNameTemplate(PlaybackPmetMetric.VDSM_ERROR.getMetricName(),
            ImmutableList.of(Separator.class, MediaErrorCode.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * Shares the VDSM base name with PLAYBACK_VDSM_ERROR_CODE but takes a ReportableString after
     * the separator. Callers choose the constant that matches the parameter type they hold.
     */
    PLAYBACK_VDSM_ERROR(
            new MetricNameTemplate(PlaybackPmetMetric.VDSM_ERROR.getMetricName(),
                    ImmutableList.of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL
    ),
    /**
     * PLSM takes MediaInternalErrorCode, whereas the CRSM, AVSM and VDSM code constants take
     * MediaErrorCode.
     */
    PLAYBACK_PLSM_ERROR_CODE(
        new MetricNameTemplate(PlaybackPmetMetric.PLSM_ERROR.getMetricName(),
            ImmutableList.of(Separator.class, MediaInternalErrorCode.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * The stale-same, stale-old and slow manifest counters are all NORMAL priority and each has
     * the usual three variants.
     */
    PLAYBACK_STALE_SAME_MANIFEST(
        new MetricNameTemplate(PlaybackPmetMetric.STALE_SAME_MANIFEST.getMetricName()),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    PLAYBACK_STALE_SAME_MANIFEST_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.STALE_SAME_MANIFEST.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
            MetricPriority.NORMAL
    ),
    PLAYBACK_STALE_SAME_MANIFEST_TITLEID_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.STALE_SAME_MANIFEST.getMetricName(), 
                ImmutableList.of(TitleIdPivot.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * Same layout as the stale-same-manifest constants, using the stale-old base name.
     */
    PLAYBACK_STALE_OLD_MANIFEST(
        new MetricNameTemplate(PlaybackPmetMetric.STALE_OLD_MANIFEST.getMetricName()),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    PLAYBACK_STALE_OLD_MANIFEST_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.STALE_OLD_MANIFEST.getMetricName()),
        MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    PLAYBACK_STALE_OLD_MANIFEST_TITLEID_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.STALE_OLD_MANIFEST.getMetricName(), 
                ImmutableList.of(TitleIdPivot.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * Same layout again, using the slow-manifest base name.
     */
    PLAYBACK_SLOW_MANIFEST(
        new MetricNameTemplate(PlaybackPmetMetric.SLOW_MANIFEST.getMetricName()),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    PLAYBACK_SLOW_MANIFEST_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.SLOW_MANIFEST.getMetricName()),
        MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    PLAYBACK_SLOW_MANIFEST_TITLEID_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.SLOW_MANIFEST.getMetricName(), 
                ImmutableList.of(TitleIdPivot.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * Fragment-quality counters put a VideoResolution.ResolutionBand after the separator in all
     * three variants, so name parameters carry the band.
     */
    PLAYBACK_FRAGMENT_QUALITY(
            new MetricNameTemplate(PlaybackPmetMetric.FRAGMENT_QUALITY.getMetricName(),
                ImmutableList.of(Separator.class, VideoResolution.ResolutionBand.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
        MetricPriority.NORMAL
    ),
    PLAYBACK_FRAGMENT_QUALITY_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.FRAGMENT_QUALITY.getMetricName(),
            ImmutableList.of(Separator.class, VideoResolution.ResolutionBand.class)),
        MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * The title-id variant appends TitleIdPivot after the band, so its name parameters are
     * separator, band, then title id, in that order.
     */
    PLAYBACK_FRAGMENT_QUALITY_TITLEID_CDN_ORIGIN(
        new MetricNameTemplate(PlaybackPmetMetric.FRAGMENT_QUALITY.getMetricName(), 
                ImmutableList.of(Separator.class, VideoResolution.ResolutionBand.class, TitleIdPivot.class)),
        MetricValueTemplates.defaultBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
        MetricPriority.NORMAL
    ),
    /**
     * Player-restart counters carry a ReportableString after the separator in all three variants.
     */
    PLAYBACK_PLAYER_RESTART(
            new MetricNameTemplate(PlaybackPmetMetric.PLAYER_RESTART.getMetricName(),
                    ImmutableList.of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL
    ),
    PLAYBACK_PLAYER_RESTART_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.PLAYER_RESTART.getMetricName(),
                    ImmutableList.of(Separator.class, ReportableString.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL
    ),
    /**
     * As with fragment quality, TitleIdPivot is appended after the existing name parameters, not
     * placed first.
     */
    PLAYBACK_PLAYER_RESTART_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.PLAYER_RESTART.getMetricName(),
                    ImmutableList.of(Separator.class, ReportableString.class, TitleIdPivot.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL
    );

    /**
     * Name template filled only from the nameParameters passed to format.
     */
    final MetricNameTemplate mNameTemplate;
    /**
     * Value templates keyed by the Pivot strings, filled only from the valueParameters passed to
     * format.
     */
    final MetricValueTemplates mValueTemplates;
    /**
     * Priority copied onto each ValidatedCounterMetric this constant formats.
     */
    final MetricPriority mPriority;

    EnumeratedPlaybackPmetMetrics(@Nonnull final MetricNameTemplate nameTemplate,
                                  final MetricValueTemplates valueTemplates,
                                  final MetricPriority priority) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
        mPriority = Preconditions.checkNotNull(priority, "priority");
    }

    /**
     * The component is fixed to PLAYBACK for every constant; only the templates and priority vary.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                                               final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), mValueTemplates.format(valueParameters),
                MetricComponent.PLAYBACK, mPriority);
    }

    /**
     * String keys for the value pivots. CDN:, ContentType: and Origin: end with a colon, while
     * COUNTER does not.
     */
    public static class Pivot {
        public static final String CDN = "CDN:";
        public static final String CONTENT_TYPE = "ContentType:";
        public static final String ORIGIN = "Origin:";
        public static final String COUNTER = "Counter";
    }
}
