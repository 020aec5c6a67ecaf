package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ResponseInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * A received response: its status and headers, and its body to read.
 */
public interface ResponseReader {
    ResponseInfo getResponseInfo();

    InputStream getBody() throws IOException;
}
