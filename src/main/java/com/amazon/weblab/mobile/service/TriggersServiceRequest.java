/*
 * Reports one or more triggered treatments. It appends the triggers/v2 path to the base query
 * parameters, sends a JSON body that lists each trigger's weblab, treatment and allocation version
 * in a Triggers array, and adds a JSON content-type header to the base headers.
 */
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TriggersServiceRequest extends ServiceRequest {
    private static final String TRIGGER_PATH = "triggers/v2";
    private static final String TRIGGERS = "Triggers";
    private static final String WEBLAB = "Weblab";
    private static final String TREATMENT = "Treatment";
    private static final String ALLOCATION_VERSION = "AllocationVersion";
    private static final String CONTENT_TYPE_KEY = "content-type";
    private static final String JSON_CONTENT_TYPE = "application/json";

    private Collection<TreatmentAssignment> mTriggers;

    TriggersServiceRequest(IMobileWeblabClientAttributes attributes, SessionInfo info,
                           CustomerInfo customerInfo, Collection<TreatmentAssignment> triggers) {
        super(attributes, info, customerInfo);
        // A non-empty collection is required, so the payload never carries an empty Triggers
        // array.
        if(triggers == null) {
            throw new IllegalArgumentException("triggers can't null.");
        }
        if(triggers.isEmpty()) {
            throw new IllegalArgumentException("triggers can't be empty.");
        }
        mTriggers = triggers;
    }

    @Override
    void appendParamToUrl(Uri.Builder builder) {
        // Uri.Builder keeps path and query separately, so appending the path after the query
        // parameters still places it before the query in the URL.
        super.appendParamToUrl(builder);
        builder.appendEncodedPath(TRIGGER_PATH);
    }

    @Override
    String constructPayload() throws MobileWeblabException {
        try {
            // One trigger yields an object whose Triggers array holds one object with the keys
            // Weblab, Treatment and AllocationVersion.
            JSONArray array = new JSONArray();
            for (TreatmentAssignment treatment : mTriggers) {
                JSONObject tmp = new JSONObject();
                tmp.put(WEBLAB, treatment.getWeblabName());
                tmp.put(TREATMENT, treatment.getTreatment());
                tmp.put(ALLOCATION_VERSION, treatment.getVersion());
                array.put(tmp);
            }

            JSONObject json = new JSONObject();
            json.put(TRIGGERS, array);
            return json.toString();
        } catch (JSONException e) {
            throw new MobileWeblabException("Cannot generate JSON object.", e);
        }
    }

    @Override
    Map<String, String> getHttpHeaders() {
        // Adds to the fresh map from the base class, so the lowercase content-type header sits
        // beside accept and x-client-id.
        Map<String, String> headers = super.getHttpHeaders();
        headers.put(CONTENT_TYPE_KEY, JSON_CONTENT_TYPE);
        return headers;
    }
}
