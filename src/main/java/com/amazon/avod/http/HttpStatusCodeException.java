package com.amazon.avod.http;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A HttpStatusCodeException represents an unsuccessful HTTP status code.
 */
public class HttpStatusCodeException extends Exception implements MetricParameterException {
    /**
     * Keep fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -5369430141998361185L;

    private final int mStatusCode;
    private final Supplier<JSONObject> mResponseBodyJson;

    public HttpStatusCodeException(@Nullable final String msg, final int statusCode, @Nullable final String body) {
        super(msg);

        mStatusCode = statusCode;

        // The body is parsed at most once and only when first needed, which for isWrongRegion
        // means only on a 400.
        mResponseBodyJson = Suppliers.memoize(() -> toJson(body));
    }

    public HttpStatusCodeException(@Nullable final String msg, final int statusCode,
                                   @Nullable final byte[] body, @Nonnull final String charsetName)
    {
        super(msg);

        mStatusCode = statusCode;

        // The byte body is decoded only when the JSON is first requested, using the given charset
        // name.
        mResponseBodyJson = Suppliers.memoize(() -> toJson(body, Preconditions.checkNotNull(charsetName, "charset")));
    }

    @Nonnull
    private static JSONObject toJson(@Nullable final String body) {
        final JSONObject json;
        // A null or non-JSON body gives an empty object, so callers never get null or a
        // JSONException here.
        if (body == null) {
            json = new JSONObject();
        } else {
            try {
                json = new JSONObject(body);
            } catch (final JSONException e) {
                // The body is not JSON, so fall back to an empty object.
                return new JSONObject();
            }
        }
        return json;
    }

    @Nonnull
    private static JSONObject toJson(@Nullable final byte[] body, @Nonnull final String charsetName) {
        return toJson(body == null ? null : new String(body, Charset.forName(charsetName)));
    }

    /**
     * Gets the HTTP status code associated with this
     * {@link HttpStatusCodeException}.
     *
     * @return the HTTP status code associated with this
     *         {@link HttpStatusCodeException}
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Check if this exception represents the case where an http call was made to the wrong region.
     *
     * @return True if the exception represents that the call was made to the wrong region.
     */
    public boolean isWrongRegion() {
        // Wrong region means exactly a 400 whose body has "error" set to "wrong_region".
        if (getStatusCode() != HttpURLConnection.HTTP_BAD_REQUEST) {
            return false;
        } else {
            return Objects.equal("wrong_region", mResponseBodyJson.get().optString("error"));
        }
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // For a 404 this yields "HttpStatusCode-404".
        return "HttpStatusCode-" + Integer.toString(getStatusCode());
    }
}
