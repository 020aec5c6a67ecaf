package com.amazon.avod.session.perf;

import com.amazon.avod.perf.Marker;
import com.amazon.avod.session.SessionRetrieverType;

import javax.annotation.Nonnull;

/**
 * Contains session markers and metric names to be used in timer metrics for tracing.
 */
public class SessionTags {

    /**
     * These are bare names. The metrics register under the prefixed form built by fullName.
     */
    static final String METRIC_RETRIEVAL_FAILURE = "RetrievalFailure";
    static final String METRIC_RETRIEVAL_SUCCESS = "RetrievalSuccess";

    /** Prefix all of the session metrics with this. */
    private static final String PREFIX = "SessionMetric-";

    /** Trace name for session initialization */
    public static final String TRACE_INITIALIZATION = fullName("Initialization");

    /** Marker for the start of session retrieval */
    public static final Marker RETRIEVAL_START = new Marker("SESSION_RETRIEVAL_START");

    /** Marker for the success of session retrieval */
    public static final Marker RETRIEVAL_SUCCESS = new Marker("SESSION_RETRIEVAL_SUCCESS");

    /** Marker for the failure of session retrieval */
    public static final Marker RETRIEVAL_FAILURE = new Marker("SESSION_RETRIEVAL_FAILURE");

    /** Marker for the retriever type DCM. */
    public static final Marker RETRIEVER_TYPE_DCM = new Marker("SESSION_RETRIEVER_TYPE_DCM");

    /** Marker for the retriever type cookie. */
    public static final Marker RETRIEVER_TYPE_COOKIE = new Marker("SESSION_RETRIEVER_TYPE_COOKIE");

    /** Generate a full name */
    static String fullName(final @Nonnull String metricName) {
        // For example, "Initialization" becomes "SessionMetric-Initialization".
        return PREFIX + metricName;
    }

    /** Generate a full name */
    static String fullName(final @Nonnull String metricName, final @Nonnull SessionRetrieverType type) {
        // Appends the enum constant name, so ("RetrievalFailure", COOKIE) becomes
        // "SessionMetric-RetrievalFailure-COOKIE". Renaming a constant renames the metric.
        return fullName(metricName) + "-" + type.name();
    }
}
