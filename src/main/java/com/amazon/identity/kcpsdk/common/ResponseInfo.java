package com.amazon.identity.kcpsdk.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The status line and headers of an HTTP response.
 */
public class ResponseInfo {
    private final int mStatusCode;
    private final Map<String, List<String>> mHeaders;

    public ResponseInfo(final int statusCode, final Map<String, List<String>> headers) {
        mStatusCode = statusCode;
        mHeaders = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * @return the first value of the header, matched without regard to case, or null
     */
    public String getHeader(final String name) {
        for (final Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)
                    && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    public boolean isSuccess() {
        return mStatusCode >= 200 && mStatusCode < 300;
    }
}
