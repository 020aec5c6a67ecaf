package com.amazon.avod.http.service;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for generating HTTP Request class with danger-free
 * defaults
 *
 * @deprecated
 */
@Deprecated
public class HttpServiceClientRequestBuilder {
    private String mAdditionalQueryArgs;
    private String mCacheIndependentArgs;
    private Optional<String> mCustomerIdOverride;
    private Map<String, Optional<String>> mHeaders;
    private ImmutableMap<String, String> mRequestParameters;
    private String mStringEntity;
    private String mTerminatorId;

    /**
     * Headers start empty and the override starts absent. Every other field stays null until its
     * setter is called.
     */
    private HttpServiceClientRequestBuilder() {
        mHeaders = Maps.newHashMap();
        mCustomerIdOverride = Optional.absent();
    }

    public static HttpServiceClientRequestBuilder newBuilder() {
        return new HttpServiceClientRequestBuilder();
    }

    /*
     * Removes the entries with null values from the given map (in place), since
     * ImmutableMap does not accept null values.
     */
    private Map<String, String> removeNullValues(final Map<String, String> map) {
        // Removes entries from the caller's map in place. An unmodifiable map makes iter.remove()
        // throw UnsupportedOperationException.
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> next = iter.next();
            if (next.getValue() == null) {
                iter.remove();
            }
        }
        return map;
    }

    public HttpServiceClientRequest build() {
        // Headers are copied here, so later withHeader calls do not change requests already built.
        // Request parameters are null if withRequestParameters was never called.
        return new HttpServiceClientRequest(mRequestParameters, mAdditionalQueryArgs,
                           mCacheIndependentArgs, ImmutableMap.copyOf(mHeaders),
                      mStringEntity, mCustomerIdOverride, mTerminatorId);
    }

    public HttpServiceClientRequestBuilder withAdditionalQueryArgs(final String args) {
        mAdditionalQueryArgs = args;
        return this;
    }

    /**
     * Sets query arguments that are kept separately from {@link #withAdditionalQueryArgs}.
     */
    public HttpServiceClientRequestBuilder withCacheIndependentArgs(final String args) {
        mCacheIndependentArgs = args;
        return this;
    }

    /**
     * Use to demand a specific Customer Id that's not necessarily the current Customer Id.
     *
     * @param customerIdOverride the Customer Id demanded for this particular call.
     * @return same builder this was called on.
     */
    public HttpServiceClientRequestBuilder withCustomerIdOverride(
            @Nullable final String customerIdOverride) {
        this.mCustomerIdOverride = Optional.fromNullable(customerIdOverride);
        return this;
    }

    /**
     * Adds a single header; a null value is stored as an absent Optional.
     * {@link #withHeaders} relies on this method.
     *
     * @param header the name of the header to add
     * @param value the optional value to set the header to
     * @return the builder
     */
    public HttpServiceClientRequestBuilder withHeader(
            @Nonnull final String header,
            @Nullable final String value
    ) {
        Preconditions.checkNotNull(header);
        // A repeated header name replaces the earlier value.
        mHeaders.put(header, Optional.fromNullable(value));
        return this;
    }

    /**
     * Sets the headers for an HTTP request to dish out
     * NOTE: please consider the method `withHeader`
     *
     * @param headers the param headers for the request
     * @return a builder
     */
    @Deprecated
    public HttpServiceClientRequestBuilder withHeaders(
            final Map<String, String> headers
    ) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // A null value becomes an absent Optional instead of being dropped.
            withHeader(header.getKey(), header.getValue());
        }
        return this;
    }

    public HttpServiceClientRequestBuilder withRequestParameters(final Map<String, String> requestParameters) {
        // ImmutableMap.copyOf throws NullPointerException on a null key or value. The retry strips
        // only null values, so a null key, or a null map, still throws from the second copy.
        try {
            mRequestParameters = ImmutableMap.copyOf(requestParameters);
        } catch (NullPointerException e) {
            DLog.warnf("Received null parameters in http request");
            mRequestParameters = ImmutableMap.copyOf(removeNullValues(requestParameters));
        }
        return this;
    }

    public HttpServiceClientRequestBuilder withStringEntity(final String stringEntity) {
        mStringEntity = stringEntity;
        return this;
    }

    public HttpServiceClientRequestBuilder withTerminatorId(final String terminatorId) {
        mTerminatorId = terminatorId;
        return this;
    }
}
