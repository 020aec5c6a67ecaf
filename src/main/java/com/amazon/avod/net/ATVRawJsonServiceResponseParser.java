package com.amazon.avod.net;

import com.amazon.avod.core.AVODRemoteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses raw JSON responses from ATV services and returns a useful object based on an implemented 
 * method to parse JSON. Use this parser when you expect a valid JSON response.
 * 
 * @param <T> Parsed object
 */
public abstract class ATVRawJsonServiceResponseParser<T> implements ATVServiceResponseParser<T> {

    /**
     * An implementing class needs discretion about parsing out a {@link JSONObject}
     * for an instance of <T>.
     * @param json Object to parse
     * @return Instance of <T>
     * @throws JSONException
     */
    protected abstract T parseJsonBody(JSONObject json) throws JSONException;

    @Override
    public final T parseResponse(final String data) throws AVODRemoteException {
        try {
            // The whole document goes to the subclass. No "message" envelope or error status is
            // checked here, so an error response parses like any other.
            return parseJsonBody(new JSONObject(data));
        } catch (JSONException e) {
            // JSONExceptions from parseJsonBody are wrapped here too, so callers only see
            // AVODRemoteException.
            throw new AVODRemoteException("Unable to parse JSON response from server", e);
        }
    }
}
