package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This object defines information about the custom ad data within the ad source element.
 */
public class VmapCustomAdData {
    private final String mTemplateType;
    private final String mAdData;

    /**
     * Constructor.
     */
    public VmapCustomAdData(@Nonnull final String templateType, @Nullable final String adData) {
        // A null template type fails here, so getTemplateType never returns null. Ad data may be
        // null.
        this.mTemplateType = Preconditions.checkNotNull(templateType, "templateType");
        this.mAdData = adData;
    }

    /**
     * @return the mAdData
     */
    @Nullable
    public String getAdData() {
        return mAdData;
    }

    /**
     * @return the mTemplateType
     */
    @Nonnull
    public String getTemplateType() {
        return mTemplateType;
    }

}
