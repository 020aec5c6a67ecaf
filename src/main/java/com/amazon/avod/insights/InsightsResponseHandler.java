package com.amazon.avod.insights;

import com.amazon.avod.util.CharsetUtils;
import com.amazon.bolthttp.HttpResponse;
import com.google.common.base.Preconditions;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the response of an Insights upload: success carries no value; any other status becomes
 * the {@link InsightsFailureType}'s exception, which tells whether the upload may be retried.
 */
class InsightsResponseHandler implements HttpResponse.Handler<Void> {
    @Nullable
    @Override
    public Void process(@Nonnull final HttpResponse<Void> response) throws Exception {
        Preconditions.checkNotNull(response, "response");
        final int responseCode = response.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return null;
        }
        final byte[] body = response.getBody();
        final String message = String.format("Insights upload failed: %s %s%s", responseCode,
                response.getResponseMessage(),
                body == null ? "" : " " + new String(body, CharsetUtils.getCharset(response.getHeaders())));
        throw InsightsFailureType.fromResponseCode(responseCode).newException(message, responseCode);
    }
}
