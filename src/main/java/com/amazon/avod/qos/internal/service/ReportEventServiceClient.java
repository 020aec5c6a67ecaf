/*
 * Posts events to a fixed usage path with an HTTP caller that discards every response. The caller
 * is built once, from the shared service-client components, when this injected singleton is
 * constructed, and it is handed to the base service client.
 */
package com.amazon.avod.qos.internal.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.service.AbstractServiceClient;
import com.amazon.avod.service.HttpCallerBuilder;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service client that posts events to the ReportEvent endpoint, ignoring the response.
 */
@Singleton
public class ReportEventServiceClient extends AbstractServiceClient<Void> {
    private static final String NAME = "ReportEvent";
    private static final String PATH = "/cdp/usage/ReportEvent";

    @Inject
    public ReportEventServiceClient() {
        super(newCaller(ServiceClientSharedComponents.getInstance()));
    }

    private static HttpCaller<Void> newCaller(final ServiceClientSharedComponents sharedComponents) {
        // The builder chain sets the name, a response parser that ignores the body, the aggressive
        // policy, the no-retry client and a POST request to PATH. build() returns the caller that
        // the base class uses for every call.
        return sharedComponents.<Void>newHttpCallerBuilder()
               .withName(NAME)
               .withResponseParser(new IgnoreResponseParser())
               .withAggressivePolicy()
               .withNoRetryClient()
               .withRequestBuilder(PATH, HttpCallerBuilder.HttpRequestType.POST)
               .build();
    }
}
