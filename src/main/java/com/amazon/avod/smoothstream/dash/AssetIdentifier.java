package com.amazon.avod.smoothstream.dash;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The AssetIdentifier element of a DASH period (which asset, e.g. which ad, the period plays):
 * the period's native handle, the scheme id URI and the value.
 */
public class AssetIdentifier {
    private final long mPeriodHandle;
    private final String mSchemeIdUri;
    private final String mValue;

    public AssetIdentifier(final long periodHandle, @Nonnull final String schemeIdUri, @Nonnull final String value) {
        mPeriodHandle = periodHandle;
        mSchemeIdUri = Preconditions.checkNotNull(schemeIdUri, "schemeIdUri");
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("periodHandle", mPeriodHandle)
                .add("schemeIdUri", mSchemeIdUri)
                .add("value", mValue)
                .toString();
    }
}
