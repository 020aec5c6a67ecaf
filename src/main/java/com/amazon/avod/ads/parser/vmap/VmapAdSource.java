package com.amazon.avod.ads.parser.vmap;

import javax.annotation.Nullable;

/**
 * This object defines information about an ad source.
 */
public class VmapAdSource {
    private final String mId;
    private final Boolean mAllowMultipleAds;
    private final Boolean mFollowRedirects;
    @Nullable
    private final VmapVastAdData mVastData;
    @Nullable
    private final VmapAdTagURI mAdTagURI;
    private final VmapCustomAdData mCustomAdData;

    /**
     * Constructor for the object.
     * @param id the ad source Id.
     * @param allowMultipleAds allow multiple ads indicator.
     * @param followRedirects indicator to follow redirects.
     * @param vastAdData the associated vast ad data.
     * @param adTagURI the associated ad tag uri.
     * @param customAdData the associated custom ad data.
     */
    public VmapAdSource(@Nullable final String id,
                        @Nullable final Boolean allowMultipleAds,
                        @Nullable final Boolean followRedirects,
                        @Nullable final VmapVastAdData vastAdData,
                        @Nullable final VmapAdTagURI adTagURI,
                        @Nullable final VmapCustomAdData customAdData) {
        this.mId = id;
        this.mAllowMultipleAds = allowMultipleAds;
        this.mFollowRedirects = followRedirects;
        // Vast data, ad tag URI and custom ad data are independent here. Nothing requires exactly
        // one of them to be set.
        this.mVastData = vastAdData;
        this.mAdTagURI = adTagURI;
        this.mCustomAdData = customAdData;
    }

    /**
     * @return the mAdTagURI
     */
    @Nullable
    public VmapAdTagURI getAdTagURI() {
        return mAdTagURI;
    }

    /**
     * @return the mAllowMultipleAds
     */
    @Nullable
    public Boolean getAllowMultipleAds() {
        return mAllowMultipleAds;
    }

    /**
     * @return the mCustomAdData
     */
    @Nullable
    public VmapCustomAdData getCustomAdData() {
        return mCustomAdData;
    }

    /**
     * @return the mFollowRedirects
     */
    @Nullable
    public Boolean getFollowRedirects() {
        return mFollowRedirects;
    }

    /**
     * @return the mId
     */
    @Nullable
    public String getId() {
        return mId;
    }

    /**
     * @return the mVastData
     */
    @Nullable
    public VmapVastAdData getVastData() {
        return mVastData;
    }
}
