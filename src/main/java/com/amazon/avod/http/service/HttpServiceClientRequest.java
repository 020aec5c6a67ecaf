/*
 * Immutable value object holding everything needed for one HTTP call: query parameters, extra and
 * cache-independent query strings, headers, a body string, an optional customer override and a
 * terminator ID. HttpServiceClientRequestBuilder fills it in and copies the headers into an
 * ImmutableMap, and the result is passed to HttpServiceClient.execute.
 */
package com.amazon.avod.http.service;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A class representing a request to a http client
 *
 * @deprecated
 */
@Deprecated
public class HttpServiceClientRequest {
    private final ImmutableMap<String, String> mRequestParameters;
    /**
     * An absent Optional marks a header that the builder received with a null value; its name is
     * still kept as a key.
     */
    private final ImmutableMap<String, Optional<String>> mHeaders;
    private final String mAdditionalQueryArgs;
    private final String mCacheIndependentArgs;
    private final String mStringEntity;
    private final Optional<String> mCustomerIdOverride;
    private final String mTerminatorId;

    /**
     * Package-private, so instances come from the builder; arguments are stored as given, with no
     * null checks or copies here.
     */
    HttpServiceClientRequest(final ImmutableMap<String, String> requestParameters, final String additionalQueryArgs, final String cacheIndependentArgs,
        final ImmutableMap<String, Optional<String>> headers, final String stringEntity, final Optional<String> customerIdOverride, final String terminatorId) {
        mRequestParameters = requestParameters;
        mAdditionalQueryArgs = additionalQueryArgs;
        mCacheIndependentArgs = cacheIndependentArgs;
        mHeaders = headers;
        mStringEntity = stringEntity;
        mCustomerIdOverride = customerIdOverride;
        mTerminatorId = terminatorId;
    }

    /**
     * Cache-independent args and the customer override are not compared, so two requests that
     * differ only in those are equal.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof HttpServiceClientRequest)) {
            return false;
        }

        HttpServiceClientRequest otherWrapper = (HttpServiceClientRequest) object;

        return Objects.equal(otherWrapper.getRequestParameters(), getRequestParameters()) &&
               Objects.equal(otherWrapper.getHeaders(), getHeaders()) &&
               Objects.equal(otherWrapper.getAdditionalQueryArgs(), getAdditionalQueryArgs()) &&
               Objects.equal(otherWrapper.getStringEntity(), getStringEntity()) &&
               Objects.equal(otherWrapper.getTerminatorId(), getTerminatorId());
    }

    public String getAdditionalQueryArgs() {
        return mAdditionalQueryArgs;
    }

    public String getCacheIndependentArgs() {
        return mCacheIndependentArgs;
    }

    public Optional<String> getCustomerIdOverride() {
        return mCustomerIdOverride;
    }

    @Nonnull
    public Map<String, Optional<String>> getHeaders() {
        return mHeaders;
    }

    /**
     * The ID is the hash code as text, so equal requests share an ID and different requests can
     * collide.
     */
    public String getRequestId() {
        return String.valueOf(hashCode());
    }

    public ImmutableMap<String, String> getRequestParameters() {
        return mRequestParameters;
    }

    public String getStringEntity() {
        return mStringEntity;
    }

    public String getTerminatorId() {
        return mTerminatorId;
    }

    /**
     * Every hashed field is also compared by equals, so equal requests hash alike; the terminator
     * ID is compared but not hashed.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mRequestParameters, mAdditionalQueryArgs, mHeaders, mStringEntity);
    }
}
