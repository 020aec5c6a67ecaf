package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a VAST or VMAP document.
 *
 */
public class AdDocument {

    /*
     * Used to sort ads in the order that they should be processed.
     */
    private static class AdInfoComparator implements Comparator<AdInfoNode>, Serializable {
        /**
         * Ordering depends only on sequence, so ads with equal sequences stay in document order
         * because Collections.sort is stable.
         */
        private static final long serialVersionUID = -5381639123549267879L;
        @Override
        public int compare(final AdInfoNode first, final AdInfoNode second) {
            return ComparisonChain.start()
                    .compare(first.getSequence(), second.getSequence())
                    .result();
        }
    }

    private static final AdInfoComparator AD_INFO_COMPARATOR = new AdInfoComparator();

    private final AdHttpClient mHttpClient;

    private final VastDocument mInnerAdDocument;

    @Nullable
    private final AdInfoNode mAdPod;

    @Nonnull
    private final List<AdInfoNode> mAdBuffet;

    /**
     * Create an AdDocument
     *
     * @param vastDocument
     *            A document that has already been constructed
     */
    public AdDocument(final AdHttpClient httpClient, final VastDocument vastDocument) {
        mHttpClient = Preconditions.checkNotNull(httpClient);
        mInnerAdDocument = Preconditions.checkNotNull(vastDocument);

        final ArrayList<AdInfoNode> adPodAds = Lists.newArrayList();
        final ArrayList<AdInfoNode> fillerAds = Lists.newArrayList();

        // A document with no ads list produces no pod and an empty buffet.
        if (null != mInnerAdDocument.getAds()) {
            for (final VastAd ad : mInnerAdDocument.getAds()) {
                // Ads that have a sequence number form the pod, and those without one are buffet
                // fillers in document order.
                if (ad.getSequence() != null) {
                    adPodAds.add(new AdInfoNode(mHttpClient, ad));
                } else {
                    fillerAds.add(new AdInfoNode(mHttpClient, ad));
                }
            }
        }

        // Neither list grows after this point. The buffet list is handed out directly by
        // getAdBuffet.
        adPodAds.trimToSize();
        fillerAds.trimToSize();

        if (adPodAds.size() > 0) {
            // The pod children must be added in sequence order, because the root keeps them in the
            // order they are added.
            Collections.sort(adPodAds, AD_INFO_COMPARATOR);
            final AdInfoNode root = new AdInfoNode(mHttpClient, true);
            for (final AdInfoNode node : adPodAds) {
                root.addChild(node);
            }
            mAdPod = root;
        } else {
            mAdPod = null;
        }
        mAdBuffet = fillerAds;
    }

    /**
     * Retrieves an AdDocument at the specified URI using the specified AdHttpClient.
     * @param httpClient the AdHttpClient to reuse.
     * @param anUri a URI representing the location of the document
     * @return the AdDocument.
     * @throws AdParsingException if the incoming document is malformed or does not parse.
     * @throws AdNetworkException if there is an issue with retrieving the uri.
     */
    public static AdDocument retrieveAdDocument(final AdHttpClient httpClient, final URI anUri)
            throws AdParsingException, AdNetworkException {
        // Network failures from the request propagate unchanged as AdNetworkException.
        final String adBuffetContent = httpClient.processRequest(anUri);
        final VastDocument adBuffetVast;
        try {
            adBuffetVast = VastVmapParser.loadVastDocument(adBuffetContent);
        } catch (final Exception e) {
            throw new AdParsingException(e);
        }
        return new AdDocument(httpClient, adBuffetVast);
    }

    /**
     * @return the list of {@link AdInfo} that is the root of the buffet tree.
     */
    @Nonnull
    public List<AdInfoNode> getAdBuffet() {
        return mAdBuffet;
    }

    /**
     * @return the {@link AdInfo} that is the root of the pod tree.
     */
    @Nullable
    public AdInfoNode getAdPod() {
        return mAdPod;
    }

    /**
     * @return true if there is an ad pod, false otherwise.
     */
    public boolean hasAdPod() {
        return null != mAdPod;
    }

    /**
     * @return true if have unresolved wrappers in the ad pod or ad buffet.
     */
    public boolean hasUnresolvedEntities() {
        // The pod is checked first, and the method returns on the first unresolved node it finds.
        if (null != mAdPod && mAdPod.hasUnresolvedEntities()) {
            return true;
        }

        for (final AdInfoNode adInfoNode : mAdBuffet) {
            if (adInfoNode.hasUnresolvedEntities()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass())
                .add("Contains Ad Pod", hasAdPod())
                .add("Buffet Size", mAdBuffet.size())
                .toString();
    }
}
