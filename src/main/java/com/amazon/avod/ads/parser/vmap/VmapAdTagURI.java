package com.amazon.avod.ads.parser.vmap;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * The VMAP element {@code AdTagURI}: where the ad document of an ad break is to be fetched.
 */
public class VmapAdTagURI {
    private final VmapAdTagURITemplateType mTemplateType;
    private final URI mUri;

    public VmapAdTagURI(@Nullable final VmapAdTagURITemplateType templateType, @Nullable final URI uri) {
        mTemplateType = templateType;
        mUri = uri;
    }

    @Nullable
    public VmapAdTagURITemplateType getTemplateType() {
        return mTemplateType;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }
}
