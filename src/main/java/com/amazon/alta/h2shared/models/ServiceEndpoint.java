package com.amazon.alta.h2shared.models;

/**
 * Where the household service of a stage and marketplace lives. Stored in settings by name.
 */
public enum ServiceEndpoint {
    PROD_NA(ServiceStage.PROD, ServiceMarketplace.NA, "amazon.com"),
    PROD_UK(ServiceStage.PROD, ServiceMarketplace.UK, "amazon.co.uk"),
    PROD_DE(ServiceStage.PROD, ServiceMarketplace.DE, "amazon.de"),
    PROD_JP(ServiceStage.PROD, ServiceMarketplace.JP, "amazon.co.jp");

    private final ServiceStage mStage;
    private final ServiceMarketplace mMarketplace;
    private final String mDomain;

    ServiceEndpoint(final ServiceStage stage, final ServiceMarketplace marketplace, final String domain) {
        mStage = stage;
        mMarketplace = marketplace;
        mDomain = domain;
    }

    /**
     * @return the endpoint used when none is configured: production, default marketplace
     */
    public static ServiceEndpoint defaultEndpoint() {
        return getEndpoint(ServiceStage.PROD, ServiceMarketplace.NA);
    }

    /**
     * @throws IllegalArgumentException if no endpoint serves that stage and marketplace
     */
    public static ServiceEndpoint getEndpoint(final ServiceStage stage, final ServiceMarketplace marketplace) {
        for (final ServiceEndpoint endpoint : values()) {
            if (endpoint.mStage == stage && endpoint.mMarketplace == marketplace) {
                return endpoint;
            }
        }
        throw new IllegalArgumentException("No endpoint for " + stage + " in " + marketplace);
    }

    /**
     * @return the site domain, without "www."
     */
    public String getDomain() {
        return mDomain;
    }

    public ServiceStage getStage() {
        return mStage;
    }

    public ServiceMarketplace getMarketplace() {
        return mMarketplace;
    }
}
