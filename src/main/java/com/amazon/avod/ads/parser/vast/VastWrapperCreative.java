/*
 * Holds the id, sequence and ad id attributes of a VAST Creative element together with its
 * content, all nullable and stored unchanged.
 */
package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * Represents VAST element {@code Creative}.
 */
public class VastWrapperCreative implements VastCreativeHolder {
    private final String mId;
    private final String mSequence;
    private final String mAdId;
    /** Represents items this creative element will contain */
    private final Object mCreative;

    public VastWrapperCreative(@Nullable final String id, @Nullable final String sequence, @Nullable final String adId, @Nullable final Object creative) {
        this.mId = id;
        this.mSequence = sequence;
        this.mAdId = adId;
        this.mCreative = creative;
    }

    @Nullable
    public String getAdId() {
        return mAdId;
    }

    @Nullable
    @Override
    public Object getCreative() {
        // Typed as Object, so callers must check the runtime type before casting the creative
        // content.
        return mCreative;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    @Nullable
    public String getSequence() {
        return mSequence;
    }
}
