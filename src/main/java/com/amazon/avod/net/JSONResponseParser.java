package com.amazon.avod.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser that just returns the raw JSONObject.
 */
public class JSONResponseParser extends ATVJsonServiceResponseParser<JSONObject>
{
    @Override
    protected JSONObject parseJsonBody(JSONObject jsonResponse) throws JSONException
    {
        // Returns message.body, because the base class has already stripped the envelope.
        return jsonResponse;
    }
}
