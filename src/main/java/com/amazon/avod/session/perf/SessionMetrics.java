/*
 * Defines four metrics for session retrieval, one for each pair of retriever type (DCM or cookie)
 * and outcome (success or failure), and hands them to the profiler through addMetrics. Each metric
 * is a PrefixedMetric. Its name comes from SessionTags.fullName, and its trigger comes from
 * retrievalConditional, which is built from the markers in SessionTags. One shared instance is
 * reached through getInstance.
 */
package com.amazon.avod.session.perf;

import com.amazon.avod.perf.Conditional;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.MarkerMetric;
import com.amazon.avod.perf.RegistrableProfilerMetric;
import com.amazon.avod.perf.StateMachineMetric;
import com.amazon.avod.session.SessionRetrieverType;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public class SessionMetrics extends RegistrableProfilerMetric {

    /** Marks the time from retrieval start to a successful retrieval using DCM. */
    private static final MarkerMetric DCM_RETRIEVAL_SUCCESS = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_SUCCESS,
            SessionRetrieverType.DCM,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_DCM, SessionTags.RETRIEVAL_SUCCESS));

    /** Marks the time from retrieval start to a failed retrieval using DCM. */
    private static final MarkerMetric DCM_RETRIEVAL_FAILURE = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_FAILURE,
            SessionRetrieverType.DCM,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_DCM, SessionTags.RETRIEVAL_FAILURE));

    /** Marks the time from retrieval start to a successful retrieval using cookies. */
    private static final MarkerMetric COOKIE_RETRIEVAL_SUCCESS = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_SUCCESS,
            SessionRetrieverType.COOKIE,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_COOKIE, SessionTags.RETRIEVAL_SUCCESS));

    /** Marks the time from retrieval start to a failed retrieval using cookies. */
    private static final MarkerMetric COOKIE_RETRIEVAL_FAILURE = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_FAILURE,
            SessionRetrieverType.COOKIE,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_COOKIE, SessionTags.RETRIEVAL_FAILURE));

    /** Returns the singleton instance. */
    public static SessionMetrics getInstance() {
        // The JVM initializes the holder class, and so creates the instance, only on the first
        // call here, and only once.
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        public static final SessionMetrics INSTANCE = new SessionMetrics();
    }

    /**
     * Builds one metric's trigger as a sequence that expects RETRIEVAL_START, then the given
     * retriever-type marker, then the given result marker. The sequence is wrapped in
     * Conditional.reset, with RETRIEVAL_START as its reset condition. For DCM success the three
     * markers are SESSION_RETRIEVAL_START, SESSION_RETRIEVER_TYPE_DCM and
     * SESSION_RETRIEVAL_SUCCESS.
     */
    private static final Conditional retrievalConditional(
            final @Nonnull Marker retrieverTypeMarker,
            final @Nonnull Marker resultMarker) {
        return Conditional.reset(
                Conditional.sequence(
                    Conditional.is(SessionTags.RETRIEVAL_START),
                    Conditional.is(retrieverTypeMarker),
                    Conditional.is(resultMarker)),
                Conditional.is(SessionTags.RETRIEVAL_START));
    }

    /**
     * Appends all four retrieval metrics to the given builder and returns that same builder, so a
     * new static metric must also be added here.
     */
    @Override
    protected @Nonnull ImmutableList.Builder<MarkerMetric> addMetrics(
            final @Nonnull ImmutableList.Builder<MarkerMetric> builder) {
        builder.add(DCM_RETRIEVAL_SUCCESS);
        builder.add(DCM_RETRIEVAL_FAILURE);
        builder.add(COOKIE_RETRIEVAL_SUCCESS);
        builder.add(COOKIE_RETRIEVAL_FAILURE);

        return builder;
    }

    /**
     * Names the StateMachineMetric by joining the prefix, metric name and retriever type with
     * hyphens, so DCM success becomes SessionMetric-RetrievalSuccess-DCM.
     */
    private static class PrefixedMetric extends StateMachineMetric {
        PrefixedMetric(final @Nonnull String metricName,
                final @Nonnull SessionRetrieverType type,
                final @Nonnull Conditional conditional) {
            super(SessionTags.fullName(metricName, type), conditional);
        }
    }
}
