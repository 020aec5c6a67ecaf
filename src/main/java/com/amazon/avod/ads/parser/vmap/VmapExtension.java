package com.amazon.avod.ads.parser.vmap;

import javax.annotation.Nullable;

/**
 * A VMAP {@code Extension} element: its type and its text content, kept as given.
 */
public class VmapExtension {
    private final String mType;
    private final String mData;

    public VmapExtension(@Nullable final String type, @Nullable final String data) {
        mType = type;
        mData = data;
    }

    @Nullable
    public String getType() {
        return mType;
    }

    @Nullable
    public String getData() {
        return mData;
    }
}
