package com.amazon.identity.kcpsdk.common;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request to send: verb, URL, headers and body.
 */
public class WebRequest {
    private final String mVerb;
    private final URL mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private byte[] mBody;

    public WebRequest(final String verb, final URL url) {
        mVerb = verb;
        mUrl = url;
    }

    public String getVerb() {
        return mVerb;
    }

    public URL getUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setHeader(final String name, final String value) {
        mHeaders.put(name, value);
    }

    public byte[] getBody() {
        return mBody;
    }

    public void setBody(final byte[] body) {
        mBody = body;
    }

    /**
     * @return a description of the request for logs: verb and URL without its query
     */
    public String getRequestInfo() {
        return mVerb + " " + mUrl.getProtocol() + "://" + mUrl.getHost() + mUrl.getPath();
    }
}
