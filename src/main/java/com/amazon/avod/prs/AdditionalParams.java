package com.amazon.avod.prs;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a playback resources request carries besides the title and the resources wanted: the
 * playback token and terminator id, and extra form and query parameters.
 */
public interface AdditionalParams {
    boolean hasTerminatorId();

    @Nullable
    String getTerminatorId();

    boolean hasPlaybackToken();

    @Nullable
    String getPlaybackToken();

    /**
     * @return true if the request is sent as a POST with {@link #getPostBodyParams()} as form body
     */
    boolean hasPostBodyParams();

    @Nonnull
    Map<String, String> getPostBodyParams();

    boolean hasQueryStringParams();

    @Nonnull
    Map<String, String> getQueryStringParams();
}
