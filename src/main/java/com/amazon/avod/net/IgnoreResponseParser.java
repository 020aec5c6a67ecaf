package com.amazon.avod.net;

import android.text.TextUtils;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.bolthttp.Request;

import javax.annotation.Nonnull;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser that simply verifies that an ATV-style response contains no error state,
 * but otherwise ignores its contents.
 * <p>
 * The parsed result is always a null {@link Void}.
 */
public class IgnoreResponseParser implements ATVServiceResponseParser<Void>, Parser<Void>
{
    @Override
    public Void parse(@Nonnull Request<Void> request, @Nonnull Headers responseHeaders, @Nonnull byte[] data) throws Exception {
        // Decodes the bytes with the charset CharsetUtils picks from the response headers before
        // the envelope check.
        String dataString = new String(data, CharsetUtils.getCharset(responseHeaders));
        return parseResponse(dataString);
    }

    @Override
    public final Void parseResponse(final String data) throws AVODRemoteException
    {
        //No operation. We only care about errors, not the actual response.
        //Will still throw an exception if the message body indicates an error.
        try {
            JSONObject object = new JSONObject(data);
            JSONObject message = object.getJSONObject("message");
            // Same rule as ATVJsonServiceResponseParser: only a status of exactly "ERROR" fails.
            // The body is never read, so it need not exist.
            if (TextUtils.equals(STATUS_CODE.ERROR, message.optString(MESSAGE_FIELD.STATUS)))
            {
                throw new AVODRemoteException(object);
            }
        } catch (JSONException e) {
            // Data that is not JSON, or has no "message" object, is still rejected even though the
            // content is ignored.
            throw new AVODRemoteException("Unable to parse JSON response from server", e);
        }
        // Success always yields null.
        return null;
    }
}
