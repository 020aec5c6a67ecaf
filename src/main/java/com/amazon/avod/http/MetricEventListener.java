/*
 * Turns HTTP client lifecycle callbacks into timer and counter metrics reported through Profiler,
 * keyed by an API short name for each request. Each callback asks the ServiceNameProvider for that
 * name. When the name is null or empty, the callback logs a warning and reports nothing; otherwise
 * it looks up an endpoint label for the request URL from EndPointExperimentManager. Most report
 * helpers emit a metric twice: once under the plain name with outcome or exception attributes, and
 * once under the same name plus "-EC" with the endpoint folded into a single attribute. Execution
 * completion also classifies the X-Cache and Age response headers into edge cache metrics, and
 * network failures caused by AivUnknownHostException are forwarded to UnknownHostErrorHandler.
 */
package com.amazon.avod.http;

import com.amazon.avod.config.UnknownHostErrorHandler;
import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ErrorCodeUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.AivUnknownHostException;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Event listener reporting per-API execution, network, parser and edge cache metrics.
 */
@ThreadSafe
public class MetricEventListener extends EventListener {

    /**
     * Suffixes are appended to the API short name; every base suffix has an "-EC" twin used for
     * the per-endpoint copy of the same metric.
     */
    private static final String EXECUTION_SUFFIX = "-Execution";
    private static final String EXECUTION_END_POINT_SUFFIX = EXECUTION_SUFFIX + "-EC";
    private static final String NETWORK_CALL_SUFFIX = "-NetworkCall";
    private static final String NETWORK_CALL_END_POINT_SUFFIX = NETWORK_CALL_SUFFIX + "-EC";
    private static final String NETWORK_EXCEPTIONS_SUFFIX = "-NetworkExceptions";
    private static final String NETWORK_EXCEPTIONS_END_POINT_SUFFIX = NETWORK_EXCEPTIONS_SUFFIX + "-EC";
    private static final String NETWORK_REQUEST_MADE_SUFFIX = "-RequestMade";
    private static final String NETWORK_REQUEST_MADE_END_POINT_SUFFIX = NETWORK_REQUEST_MADE_SUFFIX + "-EC";
    private static final String RESPONSE_HANDLER_SUFFIX = "-Parser";
    private static final String RESPONSE_HANDLER_END_POINT_SUFFIX = RESPONSE_HANDLER_SUFFIX + "-EC";
    private static final String RESPONSE_EXCEPTIONS_SUFFIX = "-ParserExceptions";
    private static final String RESPONSE_EXCEPTIONS_END_POINT_SUFFIX = RESPONSE_EXCEPTIONS_SUFFIX + "-EC";

    /**
     * Attribute values: plain Success or Failure for the outcome, and the Attempt- prefixes
     * followed by the attempt count, e.g. "FailureAttempt-2".
     */
    private static final String FAILURE_TYPE = "Failure";
    private static final String SUCCESS_TYPE = "Success";
    private static final String FAILURE_ATTEMPT_TYPE_PREFIX = FAILURE_TYPE + "Attempt-";
    private static final String SUCCESS_ATTEMPT_TYPE_PREFIX = SUCCESS_TYPE + "Attempt-";
    /**
     * Maps each connection phase to the suffix used by onNetworkConnectionEvent; the built map is
     * passed through Preconditions2.checkFullKeyMapping with the State enum class when the class
     * loads.
     */
    private static final ImmutableMap<NetworkConnectionEvent.State, String> NETWORK_CONNECTION_STATE_TO_METRIC_SUFFIX_MAP =
            Preconditions2.checkFullKeyMapping(NetworkConnectionEvent.State.class, ImmutableMap.<NetworkConnectionEvent.State, String>builder()
                .put(NetworkConnectionEvent.State.DNS_LOOKUP_ONLY, "-NetworkConn-DnsLookup")
                .put(NetworkConnectionEvent.State.CONNECTION_SETUP_ONLY, "-NetworkConn-ConnectionSetup")
                .put(NetworkConnectionEvent.State.REQUEST_SEND_ONLY, "-NetworkConn-RequestSend")
                .put(NetworkConnectionEvent.State.RESPONSE_FIRST_BYTE, "-NetworkConn-ResponseFirstByte")
                .put(NetworkConnectionEvent.State.RESPONSE_LAST_BYTE, "-NetworkConn-ResponseLastByte")
                .build());

    /**
     * Fetched from the singleton once per listener; it supplies the endpoint label that every
     * callback attaches to its metrics.
     */
    private final EndPointExperimentManager mEndPointExperimentManager = EndPointExperimentManager.getInstance();

    /**
     * Decides which requests produce metrics at all: a null or empty short name makes every
     * callback log a warning and skip reporting.
     */
    private final ServiceNameProvider mServiceNameProvider;

    public MetricEventListener(@Nonnull final ServiceNameProvider serviceNameProvider) {
        mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
    }

    /**
     * Reports the whole execution duration twice. For apiShortName "Home", a successful event and
     * endpoint "Prod", it emits timer "Home-Execution" with attribute "Success" and timer
     * "Home-Execution-EC" with attribute "Success-Prod".
     */
    private static void reportExecutionDuration(@Nonnull final String apiShortName, @Nonnull final ExecutionCompleteEvent event,
            @Nonnull final String endPoint) {
        final String metricName = apiShortName + EXECUTION_SUFFIX;
        // Any state other than SUCCESS counts as a failure.
        final String metricType = event.getState() == ExecutionCompleteEvent.State.SUCCESS ? SUCCESS_TYPE : FAILURE_TYPE;
        final ImmutableList<String> attributes = ImmutableList.of(metricType);
        final long durationMillis = event.getExecutionDurationMillis();
        final DurationMetric executionDurationMetric = new DurationMetric(metricName, attributes, durationMillis);
        Profiler.reportTimerMetric(executionDurationMetric);

        final String endPointMetricName = apiShortName + EXECUTION_END_POINT_SUFFIX;
        final ImmutableList<String> endPointAttributes = ImmutableList.of(String.format("%s-%s", metricType, endPoint));
        Profiler.reportTimerMetric(new DurationMetric(endPointMetricName, endPointAttributes, durationMillis));
    }

    /**
     * Times one network attempt rather than the whole execution. A failed third attempt yields
     * "Home-NetworkCall" with attributes "Failure" and "FailureAttempt-3". The -EC copy drops the
     * attempt number and keeps only "Failure-" joined to the endpoint.
     */
    private static void reportNetworkCallDuration(@Nonnull final String apiShortName, @Nonnull final NetworkEvent event,
            @Nonnull final String endPoint) {
        final String metricName = apiShortName + NETWORK_CALL_SUFFIX;

        final String prefix = event.getState() == NetworkEvent.State.SUCCESS ? SUCCESS_ATTEMPT_TYPE_PREFIX : FAILURE_ATTEMPT_TYPE_PREFIX;
        final String metricType = event.getState() == NetworkEvent.State.SUCCESS ? SUCCESS_TYPE : FAILURE_TYPE;
        final ImmutableList<String> attributes = ImmutableList.of(metricType, prefix + Integer.toString(event.getAttemptCount()));
        final long attemptDurationMillis = event.getAttemptDurationMillis();
        final DurationMetric networkCallDurationMetric = new DurationMetric(metricName, attributes, attemptDurationMillis);
        Profiler.reportTimerMetric(networkCallDurationMetric);

        final String endPointMetricName = apiShortName + NETWORK_CALL_END_POINT_SUFFIX;
        final ImmutableList<String> endPointAttributes = ImmutableList.of(String.format("%s-%s", metricType, endPoint));
        Profiler.reportTimerMetric(new DurationMetric(endPointMetricName, endPointAttributes, attemptDurationMillis));
    }

    /**
     * Counts network failures keyed by a reportable string from ErrorCodeUtils; successful
     * attempts report nothing.
     */
    private static void reportNetworkExceptions(@Nonnull final String apiShortName, @Nonnull final NetworkEvent event,
            @Nonnull final String endPoint) {
        if (event.getState() != NetworkEvent.State.SUCCESS) {
            final String metricName = apiShortName + NETWORK_EXCEPTIONS_SUFFIX;
            final Exception exception = event.getException();
            final String exceptionString = ErrorCodeUtils.extractReportableMetric(exception);
            final SimpleCounterMetric networkExceptionsCounterMetric = new SimpleCounterMetric(metricName,
                    ImmutableList.of(exceptionString));
            Profiler.reportCounterMetric(networkExceptionsCounterMetric);

            final String endPointMetricName = apiShortName + NETWORK_EXCEPTIONS_END_POINT_SUFFIX;
            final ImmutableList<String> endPointAttributes = ImmutableList.of(String.format("%s-%s", exceptionString, endPoint));
            Profiler.reportCounterMetric(new SimpleCounterMetric(endPointMetricName, endPointAttributes));

            // Unknown-host failures are also handed to UnknownHostErrorHandler, after both
            // counters have been reported.
            if (exception instanceof AivUnknownHostException) {
                UnknownHostErrorHandler.getInstance().reportUnknownHostException((AivUnknownHostException) exception);
            }
        }
    }

    /**
     * Counts each execution start, once with no attributes and once tagged with the endpoint
     * alone.
     */
    private static void reportRequestMade(@Nonnull final String apiShortName, @Nonnull final String endPoint) {
        final String metricName = apiShortName + NETWORK_REQUEST_MADE_SUFFIX;
        Profiler.reportCounterMetric(new SimpleCounterMetric(metricName));

        final String endPointMetricName = apiShortName + NETWORK_REQUEST_MADE_END_POINT_SUFFIX;
        final ImmutableList<String> attributes = ImmutableList.of(endPoint);
        Profiler.reportCounterMetric(new SimpleCounterMetric(endPointMetricName, attributes));
    }

    /**
     * Times the response handling step of each attempt with the same attribute layout as
     * reportNetworkCallDuration: outcome plus attempt number, and outcome joined to the endpoint
     * for the -EC copy.
     */
    private static void reportResponseDuration(@Nonnull final String apiShortName, @Nonnull final ResponseHandlerEvent event,
            @Nonnull final String endPoint) {
        final String metricName = apiShortName + RESPONSE_HANDLER_SUFFIX;
        final String metricType = event.getState() == ResponseHandlerEvent.State.SUCCESS ? SUCCESS_TYPE : FAILURE_TYPE;
        final String prefix = event.getState() == ResponseHandlerEvent.State.SUCCESS ? SUCCESS_ATTEMPT_TYPE_PREFIX : FAILURE_ATTEMPT_TYPE_PREFIX;
        final ImmutableList<String> attributes = ImmutableList.of(metricType, prefix + Integer.toString(event.getAttemptCount()));
        final long attemptDurationMillis = event.getAttemptDurationMillis();
        final DurationMetric responseHandlerDurationMetric = new DurationMetric(metricName, attributes, attemptDurationMillis);
        Profiler.reportTimerMetric(responseHandlerDurationMetric);

        final String endPointMetricName = apiShortName + RESPONSE_HANDLER_END_POINT_SUFFIX;
        final ImmutableList<String> endPointAttributes = ImmutableList.of(String.format("%s-%s", metricType, endPoint));
        Profiler.reportTimerMetric(new DurationMetric(endPointMetricName, endPointAttributes, attemptDurationMillis));
    }

    /**
     * Counts response handler failures by reportable exception string; unlike network failures,
     * nothing is forwarded for unknown hosts here.
     */
    private static void reportResponseExceptions(@Nonnull final String apiShortName, @Nonnull final ResponseHandlerEvent event,
            @Nonnull final String endPoint) {
        if (event.getState() != ResponseHandlerEvent.State.SUCCESS) {
            final String metricName = apiShortName + RESPONSE_EXCEPTIONS_SUFFIX;
            final String exceptionString = ErrorCodeUtils.extractReportableMetric(event.getException());
            final SimpleCounterMetric responseExceptionCounterMetric = new SimpleCounterMetric(metricName, ImmutableList.of(exceptionString));
            Profiler.reportCounterMetric(responseExceptionCounterMetric);

            final String endPointMetricName = apiShortName + RESPONSE_EXCEPTIONS_END_POINT_SUFFIX;
            final ImmutableList<String> endPointAttributes = ImmutableList.of(String.format("%s-%s", exceptionString, endPoint));
            Profiler.reportCounterMetric(new SimpleCounterMetric(endPointMetricName, endPointAttributes));
        }
    }

    /**
     * Record the duration and freshness of data served from EdgeCache for HIT, MISS, errors, etc.
     * The X-Cache header is bucketed into a cache provider and a result, and the Age header,
     * if present, is reported separately.
     */
    private static void reportEdgeCacheStatistics(@Nullable final String apiShortName, @Nonnull final ExecutionCompleteEvent event) {
        // Without a header map nothing edge-cache related is reported, not even the duration.
        final Map<String, List<String>> headers = event.getDownloadStatistics().getUnformattedHeaders();
        if (headers != null) {
            // Header names are looked up with this exact capitalization, and only the first value
            // of each list is examined.
            final List<String> xCache = headers.get("X-Cache");
            final List<String> age = headers.get("Age");

            final String baseMetricTemplate = "%s-EdgeCache-%s";
            final String endPoint;
            final String result;

            // X-Cache: Miss from cloudfront
            // X-Cache: Hit from cloudfront
            if (xCache == null || xCache.isEmpty() || xCache.get(0) == null) {
                // No X-Cache header: the response was not served through an edge cache
                endPoint = "None";
                result = "Miss";
            } else {
                // Lowercased so matching ignores case. "Hit from cloudfront" becomes "hit from
                // cloudfront", which contains "cloudfront" and starts with "hit", giving endpoint
                // CloudFront and result Hit.
                final String rawResult = xCache.get(0).toLowerCase(Locale.US);

                // Either we get one of the CloudFront values, or some other (non-CloudFront) header
                if (rawResult.contains("cloudfront")) {
                    endPoint = "CloudFront";
                    if (rawResult.startsWith("hit")) {
                        result = "Hit";
                    } else if (rawResult.startsWith("miss")) {
                        result = "Miss";
                    } else if (rawResult.startsWith("refreshhit")) {
                        // The tests use prefixes, so "refreshhit from cloudfront" fails the
                        // earlier "hit" test and lands here.
                        result = "RefreshHit";
                    } else if (rawResult.startsWith("error")) {
                        result = "Error";
                    } else {
                        result = "Unknown";
                    }
                } else {
                    // If no cloudfront is found for X-Cache, then we might still be edge caching it and want to know that
                    endPoint = "Other";
                    // Outside CloudFront the test is a substring search, so a value such as
                    // "TCP_HIT" becomes Other/Hit. A value containing both words resolves to Hit
                    // because that test comes first.
                    if (rawResult.contains("hit")) {
                        result = "Hit";
                    } else if (rawResult.contains("miss")) {
                        result = "Miss";
                    } else {
                        result = "Unknown";
                    }
                }
            }

            // For "Home" and a CloudFront hit, this reports timer "Home-EdgeCache-CloudFront" with
            // attributes Hit and Metric, valued at the full execution duration.
            final String baseMetricName = String.format(Locale.US, baseMetricTemplate, apiShortName, endPoint);
            final ImmutableList<String> metricAttributes = ImmutableList.of(result, "Metric");
            final long durationMillis = event.getExecutionDurationMillis();
            Profiler.reportTimerMetric(new DurationMetric(baseMetricName, metricAttributes, durationMillis));

            // Lastly, handle Age separately, since it might be absent, malformed,
            // or a legitimate degree of freshness (hit, refresh hit, etc.)
            if (age != null && !age.isEmpty() && age.get(0) != null) {
                int ageInSeconds;
                try {
                    // Integer.parseInt rejects surrounding whitespace, decimals and values beyond
                    // the int range, all of which take the catch branch.
                    ageInSeconds = Integer.parseInt(age.get(0));
                } catch (final NumberFormatException e) {
                    // Returning here skips only the age metric, because the edge cache duration
                    // was already reported above.
                    DLog.warnf("Received malformed age header for %s request: %s", apiShortName, age.get(0));
                    return;
                }

                // The parsed header number goes into the timer as is, with no attributes and no
                // unit conversion.
                final String ageMetricName = String.format("%s-EdgeCache-%s-Age", apiShortName, endPoint);
                Profiler.reportTimerMetric(new DurationMetric(ageMetricName, ageInSeconds));
            }
        }
    }

    /**
     * Emits the execution timers first, then the edge cache metrics for the same request.
     */
    @Override
    public void onExecutionCompleteEvent(@Nonnull final ExecutionCompleteEvent event, @Nonnull final Request<?> forRequest) {
        // Every callback repeats this lookup and the endpoint lookup from the URL; nothing is
        // cached per request between events.
        final String apiShortName = mServiceNameProvider.getApiShortName(forRequest);
        if (apiShortName == null || apiShortName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", forRequest.getUrl());
        } else {
            final String endPoint = mEndPointExperimentManager.getEndPointMetricTypeForUrl(forRequest.getUrl());
            reportExecutionDuration(apiShortName, event, endPoint);
            reportEdgeCacheStatistics(apiShortName, event);
        }
    }

    /**
     * Fires once per execution and only increments the request-made counters.
     */
    @Override
    public void onExecutionStart(@Nonnull final Request<?> forRequest) {
        final String apiShortName = mServiceNameProvider.getApiShortName(forRequest);
        if (apiShortName == null || apiShortName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", forRequest.getUrl());
        } else {
            final String endPoint = mEndPointExperimentManager.getEndPointMetricTypeForUrl(forRequest.getUrl());
            reportRequestMade(apiShortName, endPoint);
        }
    }

    /**
     * Reports one connection phase per event, named through the state map, e.g.
     * "Home-NetworkConn-DnsLookup" with attributes Metric and the endpoint. There is no -EC copy.
     */
    @Override
    public void onNetworkConnectionEvent(@Nonnull final NetworkConnectionEvent event, @Nonnull final Request<?> forRequest) {
        final String apiShortName = mServiceNameProvider.getApiShortName(forRequest);
        if (apiShortName == null || apiShortName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", forRequest.getUrl());
            return;
        }
        final String endPoint = mEndPointExperimentManager.getEndPointMetricTypeForUrl(forRequest.getUrl());

        final String metricName = apiShortName + NETWORK_CONNECTION_STATE_TO_METRIC_SUFFIX_MAP.get(event.getState());
        final DurationMetric metric = new DurationMetric(metricName, ImmutableList.of("Metric", endPoint), event.getAttemptDurationMillis());

        Profiler.reportTimerMetric(metric);
    }

    /**
     * For each attempt, the duration is reported before the exception counters.
     */
    @Override
    public void onNetworkEvent(@Nonnull final NetworkEvent event, @Nonnull final Request<?> forRequest) {
        final String apiShortName = mServiceNameProvider.getApiShortName(forRequest);
        if (apiShortName == null || apiShortName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", forRequest.getUrl());
        } else {
            final String endPoint = mEndPointExperimentManager.getEndPointMetricTypeForUrl(forRequest.getUrl());
            reportNetworkCallDuration(apiShortName, event, endPoint);
            reportNetworkExceptions(apiShortName, event, endPoint);
        }
    }

    /**
     * Same flow as onNetworkEvent, applied to the response handler step.
     */
    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent event, @Nonnull final Request<?> forRequest) {
        final String apiShortName = mServiceNameProvider.getApiShortName(forRequest);
        if (apiShortName == null || apiShortName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", forRequest.getUrl());
        } else {
            final String endPoint = mEndPointExperimentManager.getEndPointMetricTypeForUrl(forRequest.getUrl());
            reportResponseDuration(apiShortName, event, endPoint);
            reportResponseExceptions(apiShortName, event, endPoint);
        }
    }

    /**
     * An interface which allows a component outside of this package to provide a way of mapping the
     * particular component's service into a shortened identification string.
     */
    public interface ServiceNameProvider {
        /**
         * Return the short name of the service the given request is made to.
         * @param forRequest The request for which to get the API short name.
         * @return The shortened name associated with the given request
         *         or null if no such shortened name exists.
         */
        public String getApiShortName(@Nonnull final Request<?> forRequest);
    }
}
