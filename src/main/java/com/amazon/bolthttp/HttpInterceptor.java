package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.bolthttp.policy.NetworkContext;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * An interface to implement to listen for interceptions in the request
 * lifecycle.
 */
public interface HttpInterceptor {
    /** Called before the request is going to be executed. */
    void beforeExecute(@Nonnull Params params, @Nonnull NetworkContext networkContext)
            throws IOException;

    /**
     * Mutable holder passed to beforeExecute, so an interceptor can replace the URL or headers.
     * Both setters reject null, so the getters never return null.
     */
    class Params {
        private Headers mHeaders;
        private URL mUrl;

        public Params(@Nonnull URL url, @Nonnull Headers headers) {
            this.mUrl = checkNotNull(url, "url");
            this.mHeaders = checkNotNull(headers, "headers");
        }

        @Nonnull public Headers getHeaders() {
            return mHeaders;
        }

        /** Returns a new builder seeded with the current headers. */
        @SuppressWarnings("unused")
        @Nonnull public Headers.Builder getHeadersBuilder() {
            // Returns a fresh builder. Edits to it take effect only once they are passed back
            // through setHeaders().
            return mHeaders.newBuilder();
        }

        @Nonnull public URL getUrl() {
            return mUrl;
        }

        public void setHeaders(@Nonnull Headers headers) {
            this.mHeaders = checkNotNull(headers, "headers");
        }

        public void setUrl(@Nonnull URL url) {
            this.mUrl = checkNotNull(url, "url");
        }
    }
}
