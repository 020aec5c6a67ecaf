package com.amazon.avod.net;

import android.text.TextUtils;

import com.amazon.avod.core.AVODRemoteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON responses from ATV services and returns a useful object based
 * on implemented method to parse JSON.
 * @param <T> Parsed object
 */
public abstract class ATVJsonServiceResponseParser<T> implements ATVServiceResponseParser<T> {

    /**
     * An implementing class needs discretion about parsing out a {@link JSONObject}
     * for an instance of <T>.
     * @param json Object to parse
     * @return Instance of <T>
     * @throws JSONException
     */
    protected abstract T parseJsonBody(JSONObject json) throws JSONException;

    @Override
    public final T parseResponse(final String data) throws AVODRemoteException
    {
        try {
            JSONObject object = new JSONObject(data);
            JSONObject message = object.getJSONObject("message");
            // Only a status of exactly "ERROR" fails the call, and the whole response object goes
            // into the exception. A missing status reads as an empty string and counts as success.
            if (TextUtils.equals(STATUS_CODE.ERROR, message.optString(MESSAGE_FIELD.STATUS))) {
                throw new AVODRemoteException(object);
            } else {
                // Subclasses only ever see message.body, never the envelope. A missing "message"
                // or "body" throws JSONException and is wrapped below.
                return parseJsonBody(message.getJSONObject(MESSAGE_FIELD.BODY));
            }
        } catch (JSONException e) {
            // Malformed JSON, missing envelope fields and JSONExceptions thrown by parseJsonBody
            // all reach callers as AVODRemoteException.
            throw new AVODRemoteException("Unable to parse JSON response from server", e);
        }
    }
}
