/*
 * Collects the channel id, the frontend URL and credential pairs, a consumption id and a CDN name
 * needed to start Sye playback, all taken from a VideoSpecification by fromSpecs. Unlike
 * SyeCdnSelector, it tolerates CDN entries with missing fields, using defaults or skipping them.
 */
package com.amazon.avod.playback.sye.resources;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Simple data-structure to store resources required for playback with SYE.
 */
public class SyeResources {
    /** Used when the first CDN provides no CDN name. */
    private static final String DEFAULT_CDN_NAME = "NoCdnProvided";
    /** Used when the first CDN provides no URL set id. */
    private static final String DEFAULT_URL_SET_ID = "NoUrlSetIdProvided";
    private final String mChannelId;
    private final List<FrontendResource> mFrontendResrources;
    private final String mConsumptionId;
    private final String mCdn;

    public SyeResources(@Nonnull final String channelId,
                        @Nonnull final List<FrontendResource> frontendResources,
                        @Nonnull final String consumptionId,
                        @Nonnull final String cdn) {
        mChannelId = Preconditions.checkNotNull(channelId, "channelId");
        mFrontendResrources = Preconditions.checkNotNull(frontendResources, "frontendResources");
        mConsumptionId = Preconditions.checkNotNull(consumptionId, "consumptionId");
        mCdn = Preconditions.checkNotNull(cdn, "cdn");
    }

    public static SyeResources fromSpecs(@Nonnull final VideoSpecification videoSpecification) {
        Preconditions.checkNotNull(videoSpecification, "spec cannot be null");
        final List<Cdn> syeCdns = videoSpecification.getSyeUrls();
        Preconditions.checkArgument(syeCdns != null && !syeCdns.isEmpty(), "sye url must exist");
        final String channelId = videoSpecification.getVCID();
        Preconditions.checkArgument(channelId != null, "vcid must exist");

        // Only the first CDN supplies the URL set id and CDN name; later entries' values are
        // ignored, and a missing one falls back to its placeholder constant.
        final Cdn cdn = syeCdns.get(0);
        final String urlSetId = cdn.urlSetId.or(DEFAULT_URL_SET_ID);
        final String cdnName = cdn.cdnName.or(DEFAULT_CDN_NAME);

        final ImmutableList.Builder<FrontendResource> builder = ImmutableList.builder();
        for (final Cdn syeCdn : syeCdns) {
            final String frontendUrl = syeCdn.frontendUrl.orNull();
            final String credential = syeCdn.token.orNull();
            // Entries lacking either a URL or a token are dropped silently, so the resulting list
            // can be empty even though syeCdns was not.
            if (frontendUrl != null && credential != null) {
                builder.add(new FrontendResource(frontendUrl, credential));
            }
        }
        // The URL set id is passed as the consumption id, and the CDN name as cdn.
        return new SyeResources(channelId, builder.build(), urlSetId, cdnName);
    }

    @Nonnull
    public String getCdn() {
        return mCdn;
    }

    @Nonnull
    public String getChannelId() {
        return mChannelId;
    }

    @Nonnull
    public String getConsumptionId() {
        return mConsumptionId;
    }

    @Nonnull
    public List<FrontendResource> getUrlCredentialPairs() {
        // Returns the list as stored; fromSpecs supplies an immutable list, but a list given
        // directly to the constructor is returned as the caller supplied it.
        return mFrontendResrources;
    }
}
