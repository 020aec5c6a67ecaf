package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents a companion ad. These are ads to be served outside of a video player - a niche
 * feature which may be phased out in future versions of VAST.
 */
public class VastCompanion {
    private final String mId;
    /**
     * Slot size in pixels. The constructor keeps both values at zero or above.
     */
    private final int mWidth;
    private final int mHeight;
    /**
     * Boxed so that null can mean absent, which is distinct from an explicit 0. No range check is
     * applied to these four values.
     */
    private final Integer mAssetWidth;
    private final Integer mAssetHeight;
    private final Integer mExpandedWidth;
    private final Integer mExpandedHeight;
    private final String mApiFramework;
    private final String mAdSlotId;
    private final VastResource mResource;
    /**
     * Lists and URIs are stored by reference, not copied. Later changes by the caller show through
     * the getters.
     */
    private final List<VastTracking> mTrackingEvents;
    private final URI mCompanionClickThrough;
    private final List<VastCompanionClickTracking> mCompanionClickTracking;
    private final String mAltText;
    private final VastAdParameters mAdParameters;

    /**
     * Constructor for a companion ad.
     *
     * @param id An optional identifier for the companion ad. Identifiers may be predefined in the
     *           management console.
     * @param width The width of the ad slot to place the companion ad in. Note that this is not
     *              necessarily the width of the companion ad asset itself (but it must at least be
     *              as large as the asset) so that client can determine where the ad is placed
     *              within the slot. Width in pixels.
     * @param height The height of the ad slot to place the companion ad. The same note about the
     *               width parameter applies to height. Height in pixels.
     * @param assetWidth An optional width of the companion ad asset itself. Width in pixels.
     * @param assetHeight An optional height of the companion ad asset itself. Height in pixels.
     * @param expandedWidth An optional width of the expanded state of the companion ad asset.
     *                      Width in pixels.
     * @param expandedHeight An optional height of the expanded state of the companion ad asset.
     *                       Height in pixels.
     * @param apiFramework An optional framework required to process the companion ad. Predefined
     *                     values are VPAID or FLASH - other values may be used for custom player
     *                     implementations. If null, assume that no particular framework is required.
     * @param adSlotId An optional ID value as a client-side hint on how to place this companion
     *                 ad. For example, it can be an element ID on a Web page or simply a generic
     *                 string such as left or right.
     * @param resource An optional resource for the static, iframe, or html resource of the companion
     *                 ad.
     * @param trackingEvents An optional list of tracking events for the entire breadth of the
     *                       companion ad.
     * @param companionClickThrough An optional click-through URL for video clicks.
     * @param companionClickTracking An optional list of click-tracking URLs for video clicks.
     * @param altText An optional assistive/alternate text for screen reader functionality.
     * @param adParameters An optional ad parameters to be passed to the companion ad (i.e. inputs
     *                     for client-side SDK when a companion ad is executed).
     *
     */
    public VastCompanion(@Nullable final String id,
            final int width,
            final int height,
            @Nullable final Integer assetWidth,
            @Nullable final Integer assetHeight,
            @Nullable final Integer expandedWidth,
            @Nullable final Integer expandedHeight,
            @Nullable final String apiFramework,
            @Nullable final String adSlotId,
            @Nullable final VastResource resource,
            @Nullable final List<VastTracking> trackingEvents,
            @Nullable final URI companionClickThrough,
            @Nullable final List<VastCompanionClickTracking> companionClickTracking,
            @Nullable final String altText,
            @Nullable final VastAdParameters adParameters) {


        // Zero is accepted. A negative value throws IllegalArgumentException with no message, so
        // only the stack trace shows which dimension failed.
        Preconditions.checkArgument(width >= 0);
        Preconditions.checkArgument(height >= 0);

        // Every optional argument is stored as given. Null stays null and no default is filled in.
        mId = id;
        mWidth = width;
        mHeight = height;
        mAssetWidth = assetWidth;
        mAssetHeight = assetHeight;
        mExpandedWidth = expandedWidth;
        mExpandedHeight = expandedHeight;
        mApiFramework = apiFramework;
        mAdSlotId = adSlotId;
        mResource = resource;
        mTrackingEvents = trackingEvents;
        mCompanionClickThrough = companionClickThrough;
        mCompanionClickTracking = companionClickTracking;
        mAltText = altText;
        mAdParameters = adParameters;
    }


    /**
     * @return The ad parameters to be passed to the companion ad.
     */
    @Nullable
    public VastAdParameters getAdParameters() {
        return mAdParameters;
    }

    /**
     * @return An ID value that may be used by a non-VPAID capable player to position the companion
     * ad appropriately. Such as a generic string like "left" or "right" if the player decides to
     * place the companion ads on the right or left side of the ad/video window.
     */
    @Nullable
    public String getAdSlotId() {
        return mAdSlotId;
    }

    /**
     * @return Text to be used for accessibility in a screen reader, if present.
     */
    @Nullable
    public String getAltText() {
        return mAltText;
    }

    /**
     * @return The implementation framework for the companion ad. Predefined values are
     * VPAID or FLASH - other values may be used for specific player implementations that are
     * companion ad capable. Default is any companion ad client can handle.
     */
    @Nullable
    public String getApiFramework() {
        return mApiFramework;
    }

    /**
     * @return The height of the actual asset being given, if an asset is given.
     */
    @Nullable
    public Integer getAssetHeight() {
        return mAssetHeight;
    }

    /**
     * @return The width of the actual asset being given, if an asset is given.
     */
    @Nullable
    public Integer getAssetWidth() {
        return mAssetWidth;
    }

    /**
     * @return An optional list of companion click tracking URLs, if there are any.
     */
    @Nullable
    public List<VastCompanionClickTracking> getCompanionClickTracking() {
        // Null means no list was given. This is distinct from an empty list.
        return mCompanionClickTracking;
    }

    /**
     * @return Optional URL to open if this companion ad is clicked.
     */
    @Nullable
    public URI getCompantionClickThrough() {
        return mCompanionClickThrough;
    }

    /**
     * @return The height of the expanded companion device size, if applicable.
     */
    @Nullable
    public Integer getExpandedHeight() {
        return mExpandedHeight;
    }

    /**
     * @return The width of the expanded companion device size, if applicable.
     */
    @Nullable
    public Integer getExpandedWidth() {
        return mExpandedWidth;
    }

    /**
     * @return The height of the slot to place the companion ad within. Height in pixels.
     */
    public int getHeight() {
        // Never negative, because the constructor checks it.
        return mHeight;
    }

    /**
     * @return An optional ID value of the companion ad.
     */
    @Nullable
    public String getId() {
        return mId;
    }


    /**
     * @return The resource container object for the companion ad, if present.
     */
    @Nullable
    public VastResource getResource() {
        return mResource;
    }

    /**
     * @return A list of tracking events used for the entire breadth of the companion ad, if any.
     */
    @Nullable
    public List<VastTracking> getTrackingEvents() {
        // Returns the stored list itself, so changes by the caller affect this companion.
        return mTrackingEvents;
    }


    /**
     * @return The width of the slot to place the companion ad within. Width in pixels.
     */
    public int getWidth() {
        // Never negative, because the constructor checks it.
        return mWidth;
    }


}
