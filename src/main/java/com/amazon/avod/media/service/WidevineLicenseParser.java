/*
 * Pulls the widevine2License object out of a GetPlaybackResources response body, turning a
 * per-resource error into an exception instead.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONException;
import org.json.JSONObject;

public class WidevineLicenseParser extends GetPlaybackResourcesJsonServiceResponseParser<JSONObject> {
    private static final String ERROR_KEY = "errorsByResource";
    private static final String RESOURCE_KEY = "widevine2License";
    private static final String ERROR_RESOURCE_KEY = "Widevine2License";

    @Override
    protected JSONObject parseJsonBody(final JSONObject body)
            throws JSONException, GetPlaybackResourcesException {
        final JSONObject error = body.optJSONObject(ERROR_KEY);
        if (error != null) {
            // Any errorsByResource object aborts parsing. The error is looked up under the
            // capitalized resource key, and if that entry is absent, getJSONObject throws
            // JSONException instead.
            throw new GetPlaybackResourcesException(error.getJSONObject(ERROR_RESOURCE_KEY));
        }
        // With no errors, a missing widevine2License object also throws JSONException.
        return body.getJSONObject(RESOURCE_KEY);
    }
}
