package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdException;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.Duration;

import java.net.URI;
import java.util.List;

/**
 * Holds the creatives of one ad (inline or wrapper) and sends the ad's error and impression
 * beacons.
 */
public interface AdCreativeHolder {
    /**
     * @return the creatives of the ad that can be shown.
     */
    List<Creative> getDisplayableCreatives();

    /**
     * @return true if the ad has companions that must be shown with it.
     */
    boolean hasRequiredCompanion();

    /**
     * @return true while the ad is a wrapper whose document has not been fetched.
     */
    boolean hasUnresolvedEntities();

    /**
     * Fetches the document a wrapper points to.
     */
    void resolveExternalEntities() throws AdException;

    void sendError(AdInfoErrorCode errorCode, Duration timeOffset, URI assetUri) throws AdNetworkException;

    void sendImpression(Duration timeOffset, URI assetUri) throws AdNetworkException;
}
