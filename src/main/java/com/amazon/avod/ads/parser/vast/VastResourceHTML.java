package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * {@link VastResourceHTML} is an extension of {@link VastResource} that holds an HTML Resource.
 * Used within {@link VastCompanionAd} to reference a resource.
 */

public class VastResourceHTML implements VastResource {
    private final boolean mXmlEncoded;
    private final String mHTML;

    /**
     * The flag is a primitive boolean and cannot be null. The HTML text may be null and is stored
     * as given, whatever the flag says.
     */
    public VastResourceHTML(@Nullable final boolean xmlEncoded, @Nullable final String html) {
        this.mXmlEncoded = xmlEncoded;
        this.mHTML = html;
    }

    /**
     *
     * @return the HTML {@code String}
     */
    @Nullable
    public String getHTML() {
        return mHTML;
    }

    /**
     *
     * @return the {@code boolean} that returns true if the HTML is xml encoded and false otherwise.
     */
    @Nullable
    public boolean isXmlEncoded() {
        return mXmlEncoded;
    }

}
