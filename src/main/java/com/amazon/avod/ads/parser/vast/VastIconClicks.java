package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides functionality for click-through Vast Icon.
 */
public class VastIconClicks {
    /**
     * Either field may be null independently. An icon can have tracking URLs without a
     * click-through target, or the reverse.
     */
    private final List<URI> mIconClickTracking;
    private final URI mIconClickThrough;

    /**
     * Constructor for VAST Icon Clicks object.
     * @param clickTracking An optional list for a tracking event when the
     *                      user clicks-through the icon during the video play.
     *                      These are not Java enums so that future VAST creative
     *                      types don't need to introduce a new client implementation.
     * @param clickThrough An optional Vast Icon Click URL when the user clicks-through
     *                     the icon during the video play.
     */
    public VastIconClicks(@Nullable final List<URI> clickTracking, @Nullable final URI clickThrough) {
        // Both values are stored by reference as given. The list is not copied.
        mIconClickTracking = clickTracking;
        mIconClickThrough = clickThrough;
    }

    /**
     * @return Optional Vast Icon Click URL when the user clicks-through
     *         the icon during the video play.
     */
    @Nullable
    public URI getIconClickThrough() {
        return mIconClickThrough;
    }


    /**
     * @return A list for a tracking event when the user clicks-through
     *         the icon during the video play. These are not Java enums so
     *         that future VAST creative types don't need to introduce a new
     *         client implementation.
     */
    @Nullable
    public List<URI> getIconClickTracking() {
        return mIconClickTracking;
    }
}
