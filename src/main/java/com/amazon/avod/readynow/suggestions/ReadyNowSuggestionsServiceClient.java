/*
 * Sends GET requests to the RecordExplicitCustomerFeedback path and discards any response body,
 * using an HTTP caller built from the shared service-client components; every new instance builds
 * a fresh caller.
 */
package com.amazon.avod.readynow.suggestions;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.service.AbstractServiceClient;
import com.amazon.avod.service.HttpCallerBuilder;

/**
 * ReadyNowSuggestionsServiceClient is used to submit the request to the RecordExplicitCustomerFeedback endpoint.
 */
public class ReadyNowSuggestionsServiceClient extends AbstractServiceClient<Void> {

    private static final String PATH = "/cdp/discovery/RecordExplicitCustomerFeedback";

    private static final String NAME = "ReadyNowSuggestions";

    public ReadyNowSuggestionsServiceClient() {
        super(newCaller(ServiceClientSharedComponents.getInstance()));
    }

    private static HttpCaller<Void> newCaller(ServiceClientSharedComponents sharedComponents) {
        // The caller is named by NAME, uses IgnoreResponseParser so the typed result is Void, and
        // issues GET requests against PATH.
        return sharedComponents.<Void>newHttpCallerBuilder().withName(NAME)
                .withResponseParser(new IgnoreResponseParser())
                .withRequestBuilder(PATH, HttpCallerBuilder.HttpRequestType.GET)
                .build();
    }
}
