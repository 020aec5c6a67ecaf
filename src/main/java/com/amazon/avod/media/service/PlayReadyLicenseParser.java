package com.amazon.avod.media.service;

import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parser which extracts and validates that a PlayReady license exists in a JSON response to a
 * GetPlaybackResources license service request.
 */
public class PlayReadyLicenseParser extends GetPlaybackResourcesJsonServiceResponseParser<JSONObject> {
    private static final String RESOURCE_KEY = "playReadyLicense";
    private static final String ERROR_KEY = "errorsByResource";
    private static final String ERROR_RESOURCE_KEY = "PlayReadyLicense";

    @Override
    protected JSONObject parseJsonBody(final JSONObject jsonBody) throws JSONException, GetPlaybackResourcesException {
        // Any errorsByResource object fails the parse, even when a license is also present. It
        // must contain PlayReadyLicense, or JSONException is thrown instead.
        final JSONObject error = jsonBody.optJSONObject(ERROR_KEY);
        if (null != error) {
            throw new GetPlaybackResourcesException(error.getJSONObject(ERROR_RESOURCE_KEY));
        }

        // getJSONObject throws JSONException when playReadyLicense is missing or not an object.
        return jsonBody.getJSONObject(RESOURCE_KEY);
    }
}
