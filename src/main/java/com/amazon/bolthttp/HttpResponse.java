package com.amazon.bolthttp;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

/**
 * The class to hold the interface to wrap the response of the HTTP
 * request that calling code will use a callback.
 *
 * @param <T> The response type
 */
public final class HttpResponse<T> {

    // The original Request for the response
    private final Request<T> mRequest;

    // The HTTP response code
    private final int mResponseCode;

    // The HTTP response message
    @Nullable
    private final String mResponseMessage;

    // The Headers object of the response
    @Nonnull
    private final Headers mHeaders;

    // The body of the HTTP response
    @Nullable
    private final byte[] mBody;

    /**
     * Headers are built once here. Calling addHeader on the same builder afterwards does not
     * change this response.
     */
    private HttpResponse(Builder<T> builder) {
        this.mRequest = builder.mRequest;
        this.mResponseCode = builder.mResponseCode;
        this.mResponseMessage = builder.mResponseMessage;
        this.mHeaders = builder.mHeadersBuilder.build();
        // The body array is stored without copying, so later writes to it show through getBody().
        // It may be null.
        this.mBody = builder.mBody;
    }

    @Nonnull
    public static <T> HttpResponse.Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Get the body of the HTTP response.
     *
     * @return byte array or null
     */
    @Nullable
    public byte[] getBody() {
        return mBody;
    }

    /**
     * Get the headers of the HTTP response.
     *
     * @return Headers
     */
    @Nonnull
    public Headers getHeaders() {
        return mHeaders;
    }

    /**
     * Get the initiating HTTP request.
     *
     * @return Request
     */
    @Nonnull
    public Request<T> getRequest() {
        return mRequest;
    }

    /**
     * Get the response code.
     *
     * @return int the response code
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Get the response message.
     *
     * @return string or null
     */
    @Nullable
    public String getResponseMessage() {
        return mResponseMessage;
    }


    /**
     * Builder class for {@link HttpResponse}.
     *
     * @param <T> The type of the response.
     */
    public static class Builder<T> {
        /**
         * Headers start empty. Each addHeader call appends to them.
         */
        @Nonnull
        private final Headers.Builder mHeadersBuilder = new Headers.Builder();
        private Request<T> mRequest;
        /**
         * Stays 0 when setResponseCode() is never called.
         */
        private int mResponseCode;
        @Nullable
        private String mResponseMessage;
        @Nullable
        private byte[] mBody;

        // private as the static builder() method is preferred
        private Builder() {
        }

        /**
         * Helper for mHeadersBuilder.add()
         *
         * @param name name of the header
         * @param value the value of the header
         *
         * @return builder
         */
        @SuppressWarnings("unused")
        public Builder<T> addHeader(@Nonnull String name, @Nonnull String value) {
            // Appends rather than replaces, so repeated names keep every value.
            this.mHeadersBuilder.add(name, value);
            return this;
        }

        public HttpResponse<T> build() {
            // The request is the only required field. It is also not null-checked in setRequest(),
            // so setRequest(null) is caught only here, with IllegalStateException.
            if (mRequest == null) {
                throw new IllegalStateException("setRequest() never called");
            }
            return new HttpResponse<>(this);
        }

        public Builder<T> setBody(@Nullable byte[] body) {
            this.mBody = body;
            return this;
        }

        public Builder<T> setRequest(@Nonnull Request<T> request) {
            this.mRequest = request;
            return this;
        }

        public Builder<T> setResponseCode(int responseCode) {
            this.mResponseCode = responseCode;
            return this;
        }

        public Builder<T> setResponseMessage(@Nullable String responseMessage) {
            this.mResponseMessage = responseMessage;
            return this;
        }
    }

    /**
     * The Interface to handle the HTTP Response.
     *
     * @param <T> The type of the response.
     */
    public interface Handler<T> {
        /**
         * Given the {@link HttpResponse} return the {@code T} object
         * representing the result of the transaction.
         *
         * @param response The HTTP response
         * @return T the custom result
         * @throws Exception if handling fails
         */
        @Nullable T process(@Nonnull HttpResponse<T> response) throws Exception;
    }
}
