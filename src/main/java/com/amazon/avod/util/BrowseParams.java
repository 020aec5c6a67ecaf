/*
 * Holds the query of a browse call as an immutable copy of its parameter map plus an optional raw
 * string of extra pairs, which is passed through unparsed.
 */
package com.amazon.avod.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The query of a browse call: its parameters, and extra {@code key=value} pairs already joined
 * with {@code &}.
 */
public class BrowseParams {
    private final ImmutableMap<String, String> mParameterMap;
    private final String mAdditionalQueryParams;

    public BrowseParams(@Nonnull final Map<String, String> parameterMap, @Nullable final String additionalQueryParams) {
        // copyOf takes a snapshot, so later changes to the caller's map are not seen here; a null
        // key or value makes it throw.
        mParameterMap = ImmutableMap.copyOf(Preconditions.checkNotNull(parameterMap, "parameterMap"));
        // Kept as given: null means no extra pairs, and the string is neither parsed nor checked.
        mAdditionalQueryParams = additionalQueryParams;
    }

    @Nonnull
    public Map<String, String> getParameterMap() {
        // The stored copy is immutable, so callers can't change the parameters through this map.
        return mParameterMap;
    }

    @Nullable
    public String getAdditionalQueryParams() {
        return mAdditionalQueryParams;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("parameters", mParameterMap)
                .add("additionalQueryParams", mAdditionalQueryParams)
                .toString();
    }
}
