package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolder;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One ad of an ad break, or an ad pod grouping several; wrappers form a tree whose leaves are the
 * ads that can be shown.
 */
public interface AdInfo {
    /**
     * @return the ads under this one that can be shown, in order.
     */
    @Nonnull
    List<AdInfo> getDisplayableAds();

    /**
     * @return the skip information of the wrapper this ad came from, if any.
     */
    @Nullable
    AdSkipInfo getParentSkipInfo();

    String getAdServer();

    /**
     * @return true while a wrapper under this ad has not been resolved.
     */
    boolean hasUnresolvedEntities();

    boolean isAdPod();

    String getAdId();

    /**
     * Fetches the documents that the wrappers under this ad point to.
     */
    void resolveExternalEntities() throws AdException;

    /**
     * Sends the given error to the error URIs of this ad and of the wrappers above it.
     */
    void sendError(AdInfoErrorCode errorCode, Duration playHead, URI assetUri) throws AdNetworkException;

    /**
     * Sends the impression beacons of this ad and of the wrappers above it.
     */
    void sendImpression(Duration playHead, URI assetUri) throws AdNetworkException;

    List<Creative> getDisplayableCreatives();

    @Nullable
    AdCreativeHolder getCreativeHolder();
}
