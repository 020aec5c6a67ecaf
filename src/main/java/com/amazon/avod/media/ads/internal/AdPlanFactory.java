package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResources;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the ad plan of a playback from the ad manifest of its title.
 */
public interface AdPlanFactory {
    /**
     * @param titleId the title played.
     * @param offerType the offer type of the title, if known.
     * @param eventReporter the reporter of the playback.
     * @param primaryContentDuration the duration of the title played, if known.
     * @param isTrailer true for the playback of a trailer.
     * @param consumptionId the consumption id of the playback.
     * @param playbackResources the playback resources already fetched, holding the ad manifest.
     * @param allowedSchemeType the renderer the ad clips must play with, if restricted.
     * @return the ad plan; empty when the title has no ads.
     * @throws MediaException if the ad manifest cannot be had.
     */
    AdPlan newAdPlan(@Nonnull String titleId,
            @Nullable String offerType,
            @Nonnull PlaybackEventReporter eventReporter,
            @Nullable TimeSpan primaryContentDuration,
            boolean isTrailer,
            @Nullable String consumptionId,
            @Nullable PlaybackResources playbackResources,
            @Nullable RendererSchemeType allowedSchemeType) throws MediaException;
}
