package com.amazon.identity.auth.request;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * An HTTP request as signers see it: verb, URI, headers and body.
 */
public interface HttpRequest {
    String getHeader(String key);

    Map<String, List<String>> getHeaders();

    String getHttpVerb();

    Uri getUri();

    byte[] getBody();

    void setHeader(String key, String value);
}
