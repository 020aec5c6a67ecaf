/*
 * Sends a batch of stored clickstream child events to the clickstream service client as one JSON
 * request. preprocessLocally gates the send. It skips while the batch is not ready (forced, full,
 * or old enough), and it fails non-retriably when every child has expired or a child body is not
 * valid JSON. Otherwise it serializes the unexpired children into mRequestBody. createRequest then
 * reads that body, so it depends on preprocessLocally having run since the last setBody. The child
 * lists are cached lazily, and setBody clears them together with the prepared body.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.clickstream.service.ReportUsageClickstreamServiceClient;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallEvent;
import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.service.AbstractServiceClient;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * clickstream batched events share the same mechanism with other batched events. the events have their own service client though
 * with a different outgoing message body.
 */
public class ClickstreamBatchedEvent extends ServiceCallEvent<JSONObject> implements BatchedEvent {

    /**
     * Sent as the Content-Type header because the entity is the serialized JSON batch.
     */
    private static final String JSON_CONTENT = "application/json";

    private final ClickstreamConfig mClickstreamConfig;
    private final BatchedEventConfig mBatchedEventConfig;
    /**
     * Built from the same batched config; used only to look up which stored events are children of
     * this batch.
     */
    private final BatchedEventHelper mBatchedEventHelper;
    private final ReportUsageClickstreamServiceClient mServiceClient;

    /**
     * Filled on the first getChildEvents call and reset by setBody, so the readiness check and the
     * expiry filter work on the same list.
     */
    private List<EventData> mCachedChildEvents;
    /**
     * Children younger than the expiry age, derived from mCachedChildEvents and cached with the
     * same lifetime.
     */
    private List<EventData> mCachedUnexpiredChildEvents;
    /**
     * Null until preprocessLocally succeeds and again after setBody.
     */
    private String mRequestBody;

    /**
     * @param clickstreamConfig An instance of {@link ClickstreamConfig}
     * @param serviceClient Client used to send the batched clickstream events
     */
    public ClickstreamBatchedEvent(final EventData eventData,
                                   final EventPolicy eventPolicy,
                                   final NetworkConnectionManager connectionManager,
                                   final ClickstreamConfig clickstreamConfig,
                                   final BatchedEventConfig batchedEventConfig,
                                   final ReportUsageClickstreamServiceClient serviceClient) {
        super(eventData, eventPolicy, connectionManager);
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
        mBatchedEventConfig = Preconditions.checkNotNull(batchedEventConfig, "batchedEventConfig");
        mBatchedEventHelper = new BatchedEventHelper(batchedEventConfig);
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
    }

    /**
     * Combines the JSON body prepared in preprocessLocally with the content type and the session
     * id from getSessionId.
     */
    @Override
    protected HttpServiceClientRequest createRequest(final EventPersistance eventPersistance) {
        return HttpServiceClientRequestBuilder.newBuilder()
                                              .withHeader("Content-Type", JSON_CONTENT)
                                              .withHeader("x-atv-session-id", getSessionId())
                                              .withStringEntity(mRequestBody)
                                              .build();
    }

    @Override
    public List<EventData> getChildEvents(final EventPersistance eventPersistance) {
        // Wrapped unmodifiable so a caller cannot change the list that later calls return.
        if (mCachedChildEvents == null) {
            mCachedChildEvents = Collections.unmodifiableList(mBatchedEventHelper.getChildEvents(eventPersistance, this));
        }
        return mCachedChildEvents;
    }

    @Override
    protected AbstractServiceClient<JSONObject> getClient() {
        return mServiceClient;
    }

    @Override
    public List<EventData> getUnexpiredChildEvents(EventPersistance eventPersistance) {
        // Computed once per body; a child that ages past the limit after this point stays in the
        // cached list until setBody resets it.
        if (mCachedUnexpiredChildEvents == null) {
            mCachedUnexpiredChildEvents = Collections.unmodifiableList(filterToUnxpiredEvents(eventPersistance));
        }
        return mCachedUnexpiredChildEvents;
    }

    @Override
    protected EventResponse preprocessLocally(final EventPersistance eventPersistance)
    {
        // Returns skipped without building a body, so nothing is sent until a later attempt finds
        // the batch ready.
        if (!isReady(eventPersistance)) {
            return EventResponse.forSkipped();
        }

        final List<EventData> unexpiredChildEvents = getUnexpiredChildEvents(eventPersistance);
        // If every child has aged out there is nothing to send, and a retry cannot make the
        // children younger, so the failure is non-retriable.
        if (unexpiredChildEvents.isEmpty()) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }

        // A single child body that is not a JSON object fails the whole batch as "Parsing".
        try {
            mRequestBody = convertEventsToJsonObject(unexpiredChildEvents).toString();
        } catch (final JSONException jsonE) {
            DLog.exceptionf(jsonE);
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Parsing");
        }

        DLog.devf("Clickstream: prepared %d events for sendoff", unexpiredChildEvents.size());
        // The base class runs only after the body is prepared.
        return super.preprocessLocally(eventPersistance);
    }

    @Override
    public void setBody(final String body) {
        super.setBody(body);
        // A new body can change which children belong to the batch, so the cached child lists and
        // the prepared request body are dropped.
        mCachedChildEvents = null;
        mCachedUnexpiredChildEvents = null;
        mRequestBody = null;
    }

    @Nonnull
    private static JSONObject convertEventsToJsonObject(final List<EventData> events) throws JSONException {
        final JSONObject json = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        for (final EventData eventData : events) {
            final JSONObject eventJson = new JSONObject(eventData.getBody());
            jsonArray.put(eventJson);
        }
        json.put("EntryList", jsonArray);
        // Stamped at serialization time, not at the time any child event was created.
        json.put("currentClientTime", System.currentTimeMillis());

        return json;
    }

    /**
     * Ready when any one condition holds. For example, with a max batch size of 20 and a max age
     * of 60000 ms, 20 young children are ready, and 3 children in a batch aged 60000 ms are ready
     * too.
     */
    private boolean isReady(@Nonnull final EventPersistance eventPersistance) {
        return mBatchedEventConfig.shouldForceProcess()
                || getChildEvents(eventPersistance).size() >= mClickstreamConfig.getMaxBatchSize()
                || getAgeMillis() >= mClickstreamConfig.getMaxBatchAgeMillis();
    }

    private List<EventData> filterToUnxpiredEvents(@Nonnull final EventPersistance eventPersistance) {
        final List<EventData> result = Lists.newArrayListWithCapacity(getChildEvents(eventPersistance).size());
        for (final EventData eventData : getChildEvents(eventPersistance)) {
            // Strictly younger passes. With an expiry of 60000 ms, a child aged 59999 is kept and
            // one aged 60000 is dropped, which matches ClickstreamEvent's own >= expiry test.
            if (eventData.getAgeMillis() < mClickstreamConfig.getEventExpiryAgeMillis()) {
                result.add(eventData);
            }
        }

        return result;
    }
}
