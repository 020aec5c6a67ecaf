/*
 * Enumerates the content kinds the app handles. Each one carries a key for load time metrics, a
 * short RefMarker code and whether it can be downloaded. The static predicates compare a value
 * against one constant by identity and accept null. lookup turns a constant name into a constant,
 * and logs and returns null for names it cannot match. getLoadtimeMetricsReportingKey and
 * toReportableString return the same metrics key, so metrics reported through MetricParameter use
 * it.
 */
package com.amazon.avod.core.constants;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Converter;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enumeration of the types of content we support.
 */
public enum ContentType implements MetricParameter {
    /**
     * The arguments are the metrics key, the RefMarker code and the downloadable flag; only MOVIE
     * and EPISODE are downloadable.
     */
    MOVIE("Movie", "mv", true),
    EPISODE("Episode", "ep", true),
    SEASON("Season", "seas", false),
    SERIES("Series", "ser", false),
    LIVE_EVENT("LiveEvent", "le", false);

    public static boolean isEpisode(@Nullable final ContentType contentType) {
        return EPISODE == contentType;
    }

    public static boolean isLiveEvent(@Nullable final ContentType contentType) {
        return LIVE_EVENT == contentType;
    }

    public static boolean isMovie(@Nullable final ContentType contentType) {
        return MOVIE == contentType;
    }

    public static boolean isSeason(@Nullable final ContentType contentType) {
        return SEASON == contentType;
    }

    public static boolean isSeries(@Nullable final ContentType contentType) {
        return SERIES == contentType;
    }

    /**
     * True only for MOVIE and EPISODE; a null type gives false because each helper compares by
     * identity.
     */
    public static boolean isSingularType(final ContentType type) {
        return isMovie(type) || isEpisode(type);
    }

    /**
     * Guava's string converter matches by constant name through valueOf and is case-sensitive, so
     * "EPISODE" maps to EPISODE but the metrics key "Episode" does not.
     */
    private static final Converter<String, ContentType> LOOKUP = Enums.stringConverter(ContentType.class);

    private final String mLoadtimeMetricsReportingKey;
    private final String mRefMarkerAbbreviation;
    private final boolean mIsDownloadable;

    /**
     * @param loadtimeMetricsReportingKey
     *      key used when reporting load time metrics
     * @param refMarkerAbbreviation
     *      string that this type is represented with in a RefMarker.
     */
    private ContentType(final String loadtimeMetricsReportingKey,
            final String refMarkerAbbreviation,
            final boolean isDownloadable) {
        mLoadtimeMetricsReportingKey = Preconditions.checkNotNull(loadtimeMetricsReportingKey, "loadtimeMetricsReportingKey");
        mRefMarkerAbbreviation = Preconditions.checkNotNull(refMarkerAbbreviation, "refMarkerAbbreviation");
        mIsDownloadable = isDownloadable;
    }

    @Nullable
    public static ContentType lookup(@Nullable final String roughContentType) {
        final ContentType lookupType;
        try {
            // Null input gives null without logging. A name that does not match makes the
            // converter throw IllegalArgumentException, which is logged and turned into a null
            // result, so callers get null for both missing and unknown types.
            lookupType = (null == roughContentType)
                    ? null
                            : LOOKUP.convert(roughContentType);
        } catch (final IllegalArgumentException ex) {
            DLog.errorf("ContentTypeLookupError: %s is not a valid content type.", roughContentType);
            return null;
        }

        return lookupType;
    }

    @Nonnull
    public String getLoadtimeMetricsReportingKey() {
        return mLoadtimeMetricsReportingKey;
    }

    /**
     * {@inheritDoc}
     *
     * Returns the load time metrics reporting key.
     */
    @Override
    public @Nonnull String toReportableString() {
        return mLoadtimeMetricsReportingKey;
    }

    /**
     * Return a short string that this content type is represented by in RefMarkers.
     */
    @Nonnull
    public String getRefMarkerAbbreviation() {
        return mRefMarkerAbbreviation;
    }

    public boolean isDownloadable() {
        return mIsDownloadable;
    }
}
