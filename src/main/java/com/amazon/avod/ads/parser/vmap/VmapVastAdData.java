package com.amazon.avod.ads.parser.vmap;

import com.amazon.avod.ads.parser.vast.VastDocument;

import javax.annotation.Nullable;

/**
 * The VMAP element {@code VASTAdData}: a VAST document embedded in the ad break.
 */
public class VmapVastAdData {
    private final VastDocument mVastDocument;

    public VmapVastAdData(@Nullable final VastDocument vastDocument) {
        mVastDocument = vastDocument;
    }

    /**
     * @return the embedded VAST document, or null when the element held none.
     */
    @Nullable
    public VastDocument getVastDocument() {
        return mVastDocument;
    }
}
