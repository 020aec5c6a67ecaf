/*
 * Null-object AdditionalParams: one shared instance that reports no terminator id, no playback
 * token and no extra body or query parameters, so GetPlaybackResourcesFromNetwork sends a plain
 * GET.
 */
package com.amazon.avod.prs;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provides implementation of the {@link AdditionalParams} interface for no additional params
 */
public class NoAdditionalParams implements AdditionalParams {

    private static final NoAdditionalParams INSTANCE = new NoAdditionalParams();

    /**
     * The private constructor keeps INSTANCE the only object of this type.
     */
    private NoAdditionalParams() {
    }

    public static NoAdditionalParams instance() {
        return INSTANCE;
    }

    @Override
    public boolean hasTerminatorId() {
        return false;
    }

    @Override
    public String getTerminatorId() {
        // Returns null, but callers are expected to check hasTerminatorId first, and that always
        // answers false here.
        return null;
    }

    @Override
    public boolean hasPlaybackToken() {
        return false;
    }

    @Override
    public String getPlaybackToken() {
        return null;
    }

    @Override
    public boolean hasPostBodyParams() {
        return false;
    }

    @Override
    @Nonnull
    public Map<String, String> getPostBodyParams() {
        // Returns an empty map rather than null, so code that calls putAll without checking the
        // flag still works.
        return Collections.emptyMap();
    }

    @Override
    public boolean hasQueryStringParams() {
        return false;
    }

    @Override
    @Nonnull
    public Map<String, String> getQueryStringParams() {
        return Collections.emptyMap();
    }
}
