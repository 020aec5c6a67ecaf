/*
 * Sends many stored QOS events to the report service as one request. preprocessLocally first
 * checks whether the batch is ready (forced by config, full enough, or old enough) and only then
 * applies the network check from QOSBaseEvent; either check can return a skipped response.
 * createRequest joins the child events' bodies into a JSON array under the "metrics" parameter,
 * adds the shared version and client time metadata, and sets the session header. The child list is
 * loaded from persistence on first use and then reused by isReady, createRequest and
 * getUnexpiredChildEvents, so children stored after that first read are not part of this instance.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for a batched event containing many discrete events
 */
public class QOSBatchedEvent extends QOSBaseEvent implements BatchedEvent {
    
    /**
     * Loads this batch's children from persistence and supplies the filter that drops expired
     * children.
     */
    private final BatchedEventHelper mBatchHelper;
    
    /**
     * Null until the first getCachedChildEvents call. After that it is an unmodifiable view that
     * stays the same for the life of this object.
     */
    private List<EventData> mCachedChildEvents;
    
    /**
     * Request parameter name under which the JSON array of child bodies is sent.
     */
    public static final String METRICS = "metrics";
    
    /**
     * {@inheritDoc}
     */
    public QOSBatchedEvent(final EventData mutableData,
            final EventPolicy policy,
            final BatchedEventHelper batchHelper,
            @Nonnull final NetworkConnectionManager networkConnMgr,
            @Nonnull final QOSEventConfig config,
            @Nonnull final ReportEventServiceClient client) {
        super(mutableData, policy, networkConnMgr, config, client);
        mBatchHelper = batchHelper;
    }
    
    /**
     * Helper method which joins the bodies of the given events into a JSON array
     * 
     * @param events The events to convert to JSON
     * @return the JSON array string
     */
    @VisibleForTesting
    protected static String convertEventsToJSONArray(@Nonnull final List<EventData> events) {
        // Bodies are appended as they are, with no escaping or checks, so each must already be a
        // JSON value. For example, bodies {"a":1} and {"b":2} give [{"a":1},{"b":2}], and an empty
        // list gives [].
        final StringBuilder sb = new StringBuilder();
                 
        sb.append('[');
        final Iterator<EventData> iter = events.iterator();
        
        // The first element is written outside the loop so commas go only between elements, never
        // before the first or after the last.
        if (iter.hasNext()) {
            sb.append(iter.next().getBody());
            
            while (iter.hasNext()) {
                sb.append(',');
                sb.append(iter.next().getBody());
            }
        }
        
        sb.append(']');
        return sb.toString();
    }
    
    
    private List<EventData> getCachedChildEvents(final EventPersistance persistance) {
        // Cache the child events so they are only queried once
        if (mCachedChildEvents == null) {
            // The persistance argument is only used on this first call; later calls return the
            // cached list whatever is passed.
            mCachedChildEvents = Collections.unmodifiableList(mBatchHelper.getChildEvents(persistance, this));
        }
        return mCachedChildEvents;
    }
    
    /**
     * Ready when the config forces processing; otherwise at least one child is needed, plus either
     * the child count reaching the maximum or the batch age reaching the maximum age. With a
     * maximum of 10 children and 60000 ms: 3 children at 61000 ms is ready, 3 at 5000 ms is not,
     * and 0 is never ready unless forced.
     */
    private boolean isReady(final EventPersistance persistence) {
        // If we should process, then return ready, or test against some events
        boolean ready = mEventConfig.shouldForceProcess();
                
        // How many children are in our Batch
        if (!ready) {
            final int childCount = getChildEvents(persistence).size();
            // An empty batch is never sent, even when it is older than the maximum age.
            if (childCount == 0) {
                return false;
            }
            ready = childCount >= mEventConfig.getMaxBatchChildCount() || (getAgeMillis() >= mEventConfig.getMaxBatchAgeMillis());
        }
        
        return ready;
    }
    
    @Override
    protected HttpServiceClientRequest createRequest(final EventPersistance persistance) {        
        // The request is built from the cached children only; this batch event's own body is not
        // sent.
        final List<EventData> eventsForRequest = getCachedChildEvents(persistance);
        
        final Map<String, String> theClientRequestParams = Maps.newHashMap();
        // A fresh map per request, so the metadata added next goes only into this request.
        theClientRequestParams.put(METRICS, convertEventsToJSONArray(eventsForRequest));
        
        // Add Metadata
        this.putQOSMetadataParams(theClientRequestParams);
        
        DLog.devf("Creating request for batch event: %s", theClientRequestParams);
        
        return HttpServiceClientRequestBuilder.newBuilder()
                .withHeader("x-atv-session-id", getSessionId())
                .withRequestParameters(theClientRequestParams)
                .build();
    }
    
    @Override
    public List<EventData> getChildEvents(final EventPersistance persistance) {
        return getCachedChildEvents(persistance);
    }
    
    @Override
    public List<EventData> getUnexpiredChildEvents(final EventPersistance persistance) {
        // Copying into an ImmutableList applies the filter once, here, instead of lazily on each
        // iteration, and leaves the cached list unchanged.
        return ImmutableList.copyOf(
            FluentIterable.from(getChildEvents(persistance)).filter(mBatchHelper.newUnexpiredFilter())
        );
    }
    
    @Override
    protected EventResponse preprocessLocally(final EventPersistance persistance) {
        // Is this batch event not full, or too early?
        if (!isReady(persistance)) {
            // Readiness is checked first, so a batch that is not ready is skipped without looking
            // at the network state.
            return EventResponse.forSkipped();
        }

        // Does this batch event have the required network access?
        return super.preprocessLocally(persistance);
    }
    
    @Override
    public void setBody(@Nullable final String body) {
        super.setBody(body);
    }
}
