/*
 * Builds the request that asks the service for the treatments of a non-empty collection of weblab
 * names. It extends the base request's URL with the assignments path and its headers with a JSON
 * content type, and it sends the names as its JSON body.
 */
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Asks the service for the treatments of a set of weblabs, sent as a JSON body:
 * {"Weblabs":["w1","w2"]}.
 */
class AssignmentsServiceRequest extends ServiceRequest {
    private static final String ASSIGNMENTS_PATH = "assignments/v2";
    private static final String WEBLABS = "Weblabs";
    private static final String CONTENT_TYPE_KEY = "content-type";
    private static final String JSON_CONTENT_TYPE = "application/json";

    private final Collection<String> mWeblabNames;

    AssignmentsServiceRequest(final IMobileWeblabClientAttributes attributes, final SessionInfo info,
            final CustomerInfo customerInfo, final Collection<String> weblabNames) {
        super(attributes, info, customerInfo);
        if (weblabNames == null) {
            throw new IllegalArgumentException("weblabNames can't be null.");
        }
        // An empty collection is refused as well as null, so a request always names at least one
        // weblab.
        if (weblabNames.isEmpty()) {
            throw new IllegalArgumentException("weblabNames can't be empty.");
        }
        // The collection is kept by reference, not copied, so names added or removed before the
        // payload is built change the body that is sent.
        mWeblabNames = weblabNames;
    }

    @Override
    void appendParamToUrl(final Uri.Builder builder) {
        // The base parameters are applied first, so the assignments path goes after any path
        // segment the base adds.
        super.appendParamToUrl(builder);
        builder.appendEncodedPath(ASSIGNMENTS_PATH);
    }

    @Override
    String constructPayload() throws MobileWeblabException {
        try {
            final JSONArray names = new JSONArray();
            // Names go into the array in the collection's iteration order, with duplicates
            // included.
            for (final String name : mWeblabNames) {
                names.put(name);
            }
            return new JSONObject().put(WEBLABS, names).toString();
        } catch (final JSONException e) {
            throw new MobileWeblabException("Cannot generate JSON object.", e);
        }
    }

    @Override
    Map<String, String> getHttpHeaders() {
        final Map<String, String> headers = super.getHttpHeaders();
        // Adding to the base headers replaces any value already under the same key.
        headers.put(CONTENT_TYPE_KEY, JSON_CONTENT_TYPE);
        return headers;
    }
}
