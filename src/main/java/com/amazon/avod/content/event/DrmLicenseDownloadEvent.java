package com.amazon.avod.content.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Event is used to communicate DRM License download success/failure.
 */
public class DrmLicenseDownloadEvent {
    private final boolean mSuccess;
    /**
     * Non-final, but no method in this class reassigns it after construction.
     */
    @Nonnull
    private DownloadStatistics mDownloadStatistics;
    private int mResponseCode;
    private boolean mIsCaching;
    @Nullable
    private String mUrl;
    @Nullable
    private String mConsumptionId;
    
    /**
     * Constructor
     * @param success Denotes whether the DRM License download was successfully retrieved
     * @param downloadStatistics downloadStatistics is used to determine the bandwidth while acquiring the license, can be 0, but never null
     * @param responseCode of http request
     * @param url The url used to acquire the license
     * @param isCaching is a flag used to know if the detail interaction is the caching of the license
     * @param consumptionId the consumption id associated with this download
     */
    public DrmLicenseDownloadEvent(final boolean success, @Nonnull final DownloadStatistics downloadStatistics, final int responseCode, @Nullable final String url, final boolean isCaching, @Nullable final String consumptionId) {
        mSuccess = success;
        // Statistics must always be present, even when the request failed; a null throws
        // NullPointerException.
        mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        mResponseCode = responseCode;
        mIsCaching = isCaching;
        // The URL and consumption id may both be null, so callers must check before use.
        mUrl = url;
        mConsumptionId = consumptionId;
    }
    
    /**
     * @return The VideoConsumptionId associated with this download
     */
    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }
    
    /**
     * @return the response code of the HTTP request
     */
    public int getResponseCode() {
        return mResponseCode;
    }
    
    /**
     * @return Returns the associated statistics from the interaction with the server
     */
    @Nonnull
    public DownloadStatistics getStatistics() {
        return mDownloadStatistics;
    }
    
    /**
     * @return Return the url use to acquire the DRM License
     */
    @Nullable
    public String getUrl() {
        return mUrl;
    }
    
    /**
     * @return Return true if the interaction is just a caching of the DRM License, return false if the interaction is an actual network connection to a Keyserver requesting a license.
     */
    public boolean isCaching() {
        return mIsCaching;
    }
    
    /**
     * @return Returns if the DRM License download and install was successful or not.
     */
    public boolean isSuccess() {
        return mSuccess;
    }
}
