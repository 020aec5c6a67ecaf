package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an inlined ad (all ad information, including media files, is provided within this ad).
 * It is configured with multiple creatives to be shown at differing points in the video.
 */
public class VastInline implements VastAdData {
    private final VastAdSystem mAdSystem;
    private final String mAdTitle;
    private final List<VastImpression> mImpressions;
    private final List<VastInlineCreative> mCreatives;
    private final String mDescription;
    private final String mAdvertiser;
    private final VastPricing mPricing;
    private final List<URI> mSurvey;
    private final List<URI> mErrors;
    private final List<VastExtension> mExtensions;

    /**
     * Constructor for an inline VAST object.
     *
     * @param adSystem The non-optional ad server system serving the ad.
     * @param adTitle The non-optional ad title of the ad server.
     * @param impressions The non-optional list of VastImpressions indicating
     *                    when an impression is counted (at the time the response starts
     *                    to playback to playback) for an ad.
     * @param creatives The non-optional list of VastInlineCreatives representing
     *                  every type of creative used by the ad.
     * @param description An optional verbose description of the ad.
     * @param advertiser An optional advertiser served by the ad server.
     * @param pricing An optional pricing specification used by the ad server.
     * @param survey An optional list of survey URI's for the ad.
     * @param errors An optional list of error URI's for the ad.
     * @param extensions An optional list of ad-specific VastExtension tags.
     */
    public VastInline(
            @Nonnull final VastAdSystem adSystem,
            @Nonnull final String adTitle,
            @Nonnull final List<VastImpression> impressions,
            @Nonnull final List<VastInlineCreative> creatives,
            @Nullable final String description,
            @Nullable final String advertiser,
            @Nullable final VastPricing pricing,
            @Nullable final List<URI> survey,
            @Nullable final List<URI> errors,
            @Nullable final List<VastExtension> extensions) {
        // Required arguments are checked in this order, so the first null among adSystem, adTitle,
        // impressions and creatives is the one reported.
        mAdSystem = Preconditions.checkNotNull(adSystem, "adSystem");
        mAdTitle = Preconditions.checkNotNull(adTitle, "adTitle");
        mImpressions = Preconditions.checkNotNull(impressions, "impressions");
        mCreatives = Preconditions.checkNotNull(creatives, "creatives");
        // Optional arguments are stored as given. Null is kept rather than replaced by an empty
        // list.
        mDescription = description;
        mAdvertiser = advertiser;
        mPricing = pricing;
        mSurvey = survey;
        mErrors = errors;
        mExtensions = extensions;
    }

    /**
     * @return The ad server system model for this inline ad.
     */
    @Nonnull
    @Override
    public VastAdSystem getAdSystem() {
        return mAdSystem;
    }

    /**
     * @return The title of the inline ad.
     */
    @Nonnull
    public String getAdTitle() {
        return mAdTitle;
    }

    /**
     * @return It may be advertising servers can load different ads for different
     * viewing publications, so the advertiser may be specified at the top level
     * of the ad.
     */
    @Nullable
    public String getAdvertiser() {
        return mAdvertiser;
    }

    /**
     * @return At least one creative must be returned for each inline ad.
     */
    @Nonnull
    public List<VastInlineCreative> getCreatives() {
        // Returns the stored list itself, not a copy.
        return mCreatives;
    }

    /**
     * @return Verbose description of the ad.
     */
    @Nullable
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return The error URI, for better error tracing if necessary.
     */
    @Override
    @Nullable
    public List<URI> getErrors() {
        return mErrors;
    }

    /**
     * @return The VastExtensions which are ad specific, if any.
     */
    @Override
    @Nullable
    public List<VastExtension> getExtensions() {
        return mExtensions;
    }

    /**
     * @return At least one impression tag must be specified to count whether the
     * ad played. If multiple Impression elements are provided then each
     * should be pinged.
     */
    @Nonnull
    public List<VastImpression> getImpression() {
        // Returns the stored VastImpression objects. getImpressions returns the URIs extracted
        // from them.
        return mImpressions;
    }

    /**
     * This method needs to be implemented specially for the abstract {@link VastAdData}
     * class. This fetches the strings of the list of impression URL's.
     *
     * @return The Impression tag URL's.
     */
    @Nullable
    @Override
    public List<URI> getImpressions() {
        // Builds a new list on every call, sized to match, with one URI per impression in the same
        // order. An empty impression list gives an empty result. Changing the returned list does
        // not change mImpressions.
        final List<URI> uris = Lists.newArrayListWithCapacity(mImpressions.size());
        for (final VastImpression impression : mImpressions) {
            uris.add(impression.getUri());
        }
        return uris;
    }

    /**
     * @return The maximum amount an advertiser paid.
     */
    @Nullable
    public VastPricing getPricing() {
        return mPricing;
    }

    /**
     * @return After the ad completes possibly survey questions will be asked
     * of the user.
     */
    @Nullable
    public List<URI> getSurvey() {
        return mSurvey;
    }

}
