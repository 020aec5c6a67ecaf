/*
 * Uploads a batch of stored Insights events as one POST request. createRequest parses each
 * unexpired child event body as a JSON object, joins them into a JSON array and posts it to a path
 * chosen by the dev-endpoint setting. The device query parameters are handed in by the factory.
 * Batching policy, limits and expiry come from the config's batched settings.
 */
package com.amazon.avod.insights;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.events.BatchedServiceCallV2Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsightsBatchedLogEvent extends BatchedServiceCallV2Event<Void> {
    private static final String PATH_BASE = "/cdp/insights/reportEvent/v1/";

    private final Map<String, String> mQueryParams;
    private final InsightsConfig mConfig;

    /**
     * Production constructor; uses the shared InsightsConfig singleton.
     */
    InsightsBatchedLogEvent(@Nonnull final EventData eventData, @Nonnull final Map<String, String> queryParams) {
        this(eventData, queryParams, InsightsConfig.getInstance());
    }

    @VisibleForTesting
    InsightsBatchedLogEvent(@Nonnull final EventData eventData, @Nonnull final Map<String, String> queryParams,
                            @Nonnull final InsightsConfig config) {
        // Children are gathered under the INSIGHTS event type, while the batch's own limits,
        // expiry and type come from the config.
        super(eventData, new BatchedEventPolicy(EventType.INSIGHTS), config.getBatchedConfig());
        mQueryParams = Preconditions.checkNotNull(queryParams, "queryParams");
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Nonnull
    private String getPath() {
        // Example: with a debug build or QA override the path is
        // /cdp/insights/reportEvent/v1/android-dev, otherwise
        // /cdp/insights/reportEvent/v1/android.
        return PATH_BASE + (mConfig.shouldReportToDevEndpoint() ? "android-dev" : "android");
    }

    @Override
    @Nonnull
    protected Request<Void> createRequest(@Nonnull final EventPersistance eventPersistance) throws RequestBuildException {
        final JSONArray jsonChildren = new JSONArray();

        try {
            for (EventData eventData : getUnexpiredChildEvents(eventPersistance)) {
                // Each child body must be a JSON object string; one malformed body raises
                // JSONException and the whole request fails with RequestBuildException.
                jsonChildren.put(new JSONObject(eventData.getBody()));
            }
        } catch (final JSONException ex) {
            throw new RequestBuildException(ex);
        }

        // The body is the array text, e.g. two children give [{...},{...}], and no unexpired
        // children give [].
        Request.Body body = Request.Body.create(HttpRequestBuilder.LazyLoad.STRING_MEDIA_TYPE, jsonChildren.toString());

        // Retryable exceptions come from InsightsFailureType and responses are handled by
        // InsightsResponseHandler.
        return ATVRequestBuilder.<Void>newBuilder()
                .setUrlPath(getPath())
                .setHttpMethod(Request.HttpMethod.POST)
                .setBody(body)
                .setUrlParamMap(mQueryParams)
                .addRetryableExceptions(InsightsFailureType.getRetryableExceptions())
                .setResponseHandler(Optional.of(new InsightsResponseHandler()))
                .legacyBuildWithFillerAuth();
    }

    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull EventPersistance eventPersistance, @Nonnull BoltException ex) {
        // Returns no EventResponse for any Bolt failure, whatever its cause.
        return null;
    }

}
