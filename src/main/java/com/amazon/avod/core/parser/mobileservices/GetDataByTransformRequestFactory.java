package com.amazon.avod.core.parser.mobileservices;

import javax.annotation.Nonnull;

/**
 * Provides the framework to create a {@link com.amazon.bolthttp.Request} for MobileService
 * getDataByTransform endpoints. Subclass this to provide transform-specific paths.
 */
public abstract class GetDataByTransformRequestFactory {
    /**
     * Shared prefix for every transform path. getCompletePath() adds no separator, so each
     * getTransformPath() value must start with its own "/".
     */
    private static final String BASE_PATH = "/cdp/mobile/getDataByTransform/v1/android";
    
    /**
     * @return the complete path to the MobileService getDataByTransform request that uses this factory, including
     * the base path and the transform-specific path
     */
    @Nonnull
    protected String getCompletePath() {
        // The base path is read through getBasePath(), so a subclass that overrides it changes the
        // complete path too.
        return getBasePath() + getTransformPath();
    }
    
    /**
     * @return the base path of all MobileService getDataByTransform requests
     */
    @Nonnull
    protected String getBasePath() {
        return BASE_PATH;
    }
    
    /**
     * @return the transform-specific path of MobileService getDataByTransform requests that uses this factory
     */
    @Nonnull
    protected abstract String getTransformPath();
    
}
