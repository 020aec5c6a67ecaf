/*
 * Parses an HTTP reply from the weblab service into a map from weblab name to ServiceAssignment
 * and a TTL taken from the Cache-Control max-age. The constructor throws IOException if the body
 * or headers are null, if Content-Type is missing or not JSON, or if Cache-Control is missing or
 * malformed; ServiceProxy wraps these in MobileWeblabException. createEmptyServiceResponse gives
 * an empty map and a null TTL, and a null TTL makes ServiceProxy fall back to its default.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.Interval;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class ServiceResponse {
    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String CACHE_CONTROL_KEY = "Cache-Control";
    private static final String MAX_AGE_PREFIX = "max-age";


    private final Map<String, ServiceAssignment> mTreatments;
    private final Interval mCacheControl;

    private ServiceResponse() {
        mTreatments = new HashMap<String, ServiceAssignment>();
        mCacheControl = null;
    }

    ServiceResponse(Map<String, List<String>> responseHeaders,
                    String jsonContent,
                    String treatmentVersion) throws IOException {
        if (jsonContent == null) {
            throw new IOException("Service payload should only be null if using createEmptyResponse");
        }
        if(responseHeaders == null) {
            throw new IOException("Headers should not be null");
        }

        // Only the first value of the header is checked, and by prefix, so a value such as
        // application/json; charset=utf-8 passes.
        List<String> contentTypeHeader = responseHeaders.get(CONTENT_TYPE_KEY);
        if(contentTypeHeader == null || contentTypeHeader.isEmpty()
           || responseHeaders.get(CONTENT_TYPE_KEY).get(0) == null) {
            throw new IOException("Service doesn't return a content type.");
        }
        if (!responseHeaders.get(CONTENT_TYPE_KEY).get(0).startsWith(JSON_CONTENT_TYPE)) {
            throw new IOException(
                    String.format("Service returns type %s, expecting %s",
                                  responseHeaders.get(CONTENT_TYPE_KEY).get(0), JSON_CONTENT_TYPE));
        }

        // The TTL is parsed before the body, so header errors are reported ahead of JSON parse
        // errors.
        mCacheControl = getCacheControlValue(responseHeaders);
        mTreatments = ServiceAssignmentJSONParser.parse(jsonContent, treatmentVersion);
    }

    static ServiceResponse createEmptyServiceResponse() {
        return new ServiceResponse();
    }

    private Interval getCacheControlValue(Map<String, List<String>> responseHeaders)
            throws IOException {
        List<String> cacheControlValueHeader =  responseHeaders.get(CACHE_CONTROL_KEY);
        if(cacheControlValueHeader == null || cacheControlValueHeader.isEmpty()
                || cacheControlValueHeader.get(0) == null) {
            throw new IOException("Missing cache control key");
        }
        String cacheControlValue = responseHeaders.get(CACHE_CONTROL_KEY).get(0);
        // The value must split on "=" into exactly two parts with max-age on the left: "max-age =
        // 300" gives 300 seconds, while "max-age=300, public" fails the number parse and "public,
        // max-age=300" fails the prefix check.
        String[] parsed = cacheControlValue.split("=");
        if (parsed.length != 2 || !MAX_AGE_PREFIX.equals(parsed[0].trim())) {
            throw new IOException(String.format("Service returns cache control %s, expecting %s.",
                                                cacheControlValue,
                                                MAX_AGE_PREFIX + "=<cache_control_value>"));
        }
        String ttlStr = parsed[1].trim();
        try {
            long ttl = Long.parseLong(ttlStr);
            return new Interval(ttl, TimeUnit.SECONDS);
        } catch (NumberFormatException e) {
            throw new IOException(String.format("Service returns cache control %s, expecting %s.",
                                                cacheControlValue,
                                                MAX_AGE_PREFIX + "=<cache_control_value>"));
        }
    }

    Map<String, ServiceAssignment> getAssignments() {
        return mTreatments;
    }

    Interval getTtl() {
        return mCacheControl;
    }
}
