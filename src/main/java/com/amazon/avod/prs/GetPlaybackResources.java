/*
 * Declares a fetch of a title's playback resources in two overloads, one that takes
 * AdditionalParams and one that does not. Both can throw BoltException from the HTTP layer and
 * take a listener for the wrapped response, which may be null.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.bolthttp.BoltException;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gets the playback resources (URLs, licenses, ads...) of a title, blocking until they arrive.
 */
public interface GetPlaybackResources {
    /**
     * Full form: the title, material type, consumption type and usage describe the request,
     * desiredResources names what to return, and additionalParams carries the token, terminator id
     * and extra form or query parameters.
     */
    PlaybackResourcesWrapper get(@Nonnull String titleId,
            @Nonnull VideoMaterialType videoMaterialType,
            @Nonnull ConsumptionType consumptionType,
            @Nonnull ResourceUsage resourceUsage,
            @Nonnull Set<Resource> desiredResources,
            @Nonnull AdditionalParams additionalParams,
            @Nullable BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> responseListener) throws BoltException;

    /**
     * Same fetch for callers with no token, terminator id or extra parameters to pass.
     */
    PlaybackResourcesWrapper get(@Nonnull String titleId,
            @Nonnull VideoMaterialType videoMaterialType,
            @Nonnull ConsumptionType consumptionType,
            @Nonnull ResourceUsage resourceUsage,
            @Nonnull Set<Resource> desiredResources,
            @Nullable BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> responseListener) throws BoltException;
}
