/*
 * Sends clickstream usage reports to the service as HTTP POST requests to one fixed path and
 * ignores what the service returns. The constructor builds the caller once from the shared service
 * components, with the aggressive policy and a no-retry client, and passes it to the base client.
 */
package com.amazon.avod.clickstream.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.service.AbstractServiceClient;
import com.amazon.avod.service.HttpCallerBuilder;

import org.json.JSONObject;

public class ReportUsageClickstreamServiceClient extends AbstractServiceClient<JSONObject> {

    private static final String NAME = "UsageClickstream";
    private static final String PATH = "/cdp/usage/Clickstream";
    /**
     * Returns null for every response body, so a call never yields parsed data.
     */
    private static final ATVServiceResponseParser<JSONObject> NOOP_RESPONSE_PARSER = new ATVServiceResponseParser<JSONObject>() {
        @Override
        public JSONObject parseResponse(String serviceResponse) throws AVODRemoteException {
            return null;
        }
    };

    public ReportUsageClickstreamServiceClient() {
        super(newCaller(ServiceClientSharedComponents.getInstance()));
    }

    private static HttpCaller<JSONObject> newCaller(final ServiceClientSharedComponents shared) {
        return shared.<JSONObject>newHttpCallerBuilder()
                .withName(NAME)
                .withResponseParser(NOOP_RESPONSE_PARSER)
                .withAggressivePolicy()
                .withNoRetryClient()
                .withRequestBuilder(PATH, HttpCallerBuilder.HttpRequestType.POST)
                .build();
    }
}
