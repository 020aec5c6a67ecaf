package com.amazon.avod.media.service;

import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ATVServiceResponseParser for extracting objects from GetPlaybackResources responses.
 *  
 * @param <T> the type of the object extracted from the response.
 */
public abstract class GetPlaybackResourcesJsonServiceResponseParser<T> implements ATVServiceResponseParser<T> {
    
    /**
     * Creates the object that will be returned from the parse method. If parsing fails, a
     * GetPlaybackResourcesException should be thrown.
     * 
     * @param body the body of the JSONObject returned from the service.
     * @return The created object.
     * @throws JSONException if input does not exhibit expected JSON grammar
     * @throws GetPlaybackResourcesException if specific GetPlaybackResourceErrorResponse errors are encountered
     */
    protected abstract T parseJsonBody(JSONObject body) throws JSONException, GetPlaybackResourcesException;
    
    /**
     * Final so that every subclass gets the top-level "error" check before its own parsing.
     */
    @Override
    public final T parseResponse(final String response) throws GetPlaybackResourcesException {
        final JSONObject body;
        try {
            body = new JSONObject(response);

            // Any top-level error object aborts parsing, whatever its contents, and parseJsonBody
            // is never reached.
            final JSONObject error = body.optJSONObject("error");
            if (error != null) {
                throw new GetPlaybackResourcesException(error);
            }

            return parseJsonBody(body);

        } catch (final JSONException e) {
            throw new GetPlaybackResourcesException(String.format("Unable to parse JSON response | Inner error: %s | response: %s",
                                                                  e.getMessage(), response), e);
        }
    }
}
