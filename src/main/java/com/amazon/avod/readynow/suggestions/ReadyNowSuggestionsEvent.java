package com.amazon.avod.readynow.suggestions;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.ServiceCallEvent;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.service.AbstractServiceClient;
import com.amazon.avod.util.JSONUtils;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * ReadyNowSuggestionEvent is an http call to the RecordExplicitCustomerFeedback endpoint.
 * It marshalls the request params and submits them
 */
public class ReadyNowSuggestionsEvent extends ServiceCallEvent<Void> {
    /**
     * Every argument is passed to ServiceCallEvent unchanged; this class only adds request
     * building and the client choice.
     */
    public ReadyNowSuggestionsEvent(@Nonnull final EventData data, @Nonnull final EventPolicy policy,
            @Nonnull final NetworkConnectionManager networkConnectionManager) {
        super(data, policy, networkConnectionManager);
    }

    /**
     * Marshall parameters to the request params and create the request to be submitted
     *
     * @return The request description to be used by the service client
     */
    @Nonnull
    @Override
    protected HttpServiceClientRequest createRequest(@Nonnull EventPersistance eventPersistance) {
        // The body is the JSON string built from the feedback map in
        // ReadyNowSuggestionsEventModelFactory. Each entry comes back here as one request
        // parameter for the GET call.
        HashMap<String, String> requestParams = JSONUtils.transformStringBodyToHash(getBody());
        return HttpServiceClientRequestBuilder
                .newBuilder()
                .withRequestParameters(requestParams)
                .build();
    }

    @Nonnull
    @Override
    protected AbstractServiceClient<Void> getClient() {
        // A new client is created for every request. Its constructor builds its HttpCaller from
        // the shared components.
        return new ReadyNowSuggestionsServiceClient();
    }
}
