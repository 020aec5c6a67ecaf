/*
 * Sends a single QOS event on its own instead of inside a batch. It keeps the network gating of
 * QOSBaseEvent. createRequest turns the event's stored body into request parameters, adds the
 * shared version and client time metadata, and sends the session id as a header.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Wrapper for a QOS Event which is sent on its own rather than batched
 */
public class QOSImmediateEvent extends QOSBaseEvent {

    /**
     * {@inheritDoc}
     */
    public QOSImmediateEvent(final EventData mutableData,
            final EventPolicy policy,
            @Nonnull final NetworkConnectionManager networkConnMgr,
            @Nonnull final QOSEventConfig config,
            @Nonnull final ReportEventServiceClient client) {
        super(mutableData, policy, networkConnMgr, config, client);
    }
    
    @Override
    protected HttpServiceClientRequest createRequest(final EventPersistance persistance) {
        // The body is parsed into a parameter map. The metadata put afterwards overwrites any
        // "version" or "clientTime" key that came from the body.
        final HashMap<String, String> theClientRequestParams = JSONUtils.transformStringBodyToHash(this.getBody());

        // Add Metadata
        this.putQOSMetadataParams(theClientRequestParams);

        DLog.devf("Creating request for immediate event: %s", theClientRequestParams);

        // Same header and builder layout as QOSBatchedEvent; only the parameters differ.
        return HttpServiceClientRequestBuilder.newBuilder()
                .withHeader("x-atv-session-id", getSessionId())
                .withRequestParameters(theClientRequestParams)
                .build();
    }
}
