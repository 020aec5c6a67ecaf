package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * This class represents the basic fields provided by the {@code <Companion>}
 * element within a {@link AdInfo} pod or ad.
 *
 */
public class CreativeCompanion extends Creative {

    // The inner Companion tag element for this creative that is wrapped by this class.
    private final VastCompanion mInnerCompanion;

    // The resource object associated with this creative.
    private final Resource mResource;

    /**
     * This method initializes the reference to the inner companion and initializes
     * the creative holder class. The resource is null when the companion has no
     * resource.
     *
     * @param creativeHolderNode the creative holder node holding this creative
     * @param httpClient the http client for sending beacons
     * @param innerCompanion the companion wrapped by this class
     * @param creativeId the id for this creative element.
     */
    public CreativeCompanion(final AdCreativeHolderNode creativeHolderNode,
                             final AdHttpClient httpClient,
                             final VastCompanion innerCompanion,
                             final String creativeId) {
        // Holder and client are null-checked before super stores them. innerCompanion is
        // dereferenced here, so a null companion throws as well. creativeId may be null.
        super(Preconditions.checkNotNull(creativeHolderNode),
              Preconditions.checkNotNull(httpClient),
              innerCompanion.getTrackingEvents(),
              creativeId);
        mInnerCompanion = innerCompanion;
        // The resource is optional. Leaving it null makes isDisplayable return false.
        if (innerCompanion.getResource() != null) {
            mResource = new Resource(innerCompanion.getResource());
        } else  {
            mResource = null;
        }
    }

    /**
     * This method returns the {@code altText} of the companion ad.
     * @return the companion ad's alt text
     */
    public String getAltText() {
        return mInnerCompanion.getAltText();
    }

    /**
     * @return the companion ad's asset height
     */
    public Integer getAssetHeight() {
        return mInnerCompanion.getAssetHeight();
    }

    /**
     * @return the companion ad's asset width
     */
    public Integer getAssetWidth() {
        return mInnerCompanion.getAssetWidth();
    }

    /**
     * @return the companion click through URI
     */
    public URI getClickThroughUri() {
        Preconditions.checkState(false, "Creative companions are not implemented.");
        return mInnerCompanion.getCompantionClickThrough();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CreativeType getCreativeType() {
        // A constant, so holders can select companions by it and callers can compare creative
        // types directly.
        return CreativeType.companion;
    }

    /**
     * This method returns the {@code height} attribute at which the companion
     * ad should be expanded to if it can be expanded.
     *
     * @return the companion ad's expanded height
     */
    public Integer getExpandedHeight() {
        return mInnerCompanion.getExpandedHeight();
    }

    /**
     * This method returns the {@code width} attribute at which the companion
     * ad should be expanded to if it can be expanded.
     *
     * @return the companion ad's expanded width
     */
    public Integer getExpandedWidth() {
        return mInnerCompanion.getExpandedWidth();
    }

    /**
     * @return the companion ad's height
     */
    public int getHeight() {
        return mInnerCompanion.getHeight();
    }

    /**
     * Returns the object representation for this ad.
     * @return the resource of the ad
     */
    public Resource getResource() {
        return mResource;
    }

    /**
     * @return the companion ad's width
     */
    public int getWidth() {
        return mInnerCompanion.getWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDisplayable() {
        // Displayability depends only on having a resource; size and click-through are not
        // considered.
        return mResource != null;
    }

    /**
     * This method send a click through event to the server.
     */
    public void sendClickThroughEvent() {
        Preconditions.checkState(false, "Creative companions are not implemented.");
    }
}
