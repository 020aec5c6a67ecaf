/*
 * Holds one SupplementalProperty element as two required strings, its scheme id URI and its value,
 * with read-only access.
 */
package com.amazon.avod.smoothstream.dash;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A SupplementalProperty element of a DASH representation: its scheme id URI and value.
 */
public class SupplementalProperty {
    private final String mSchemeIdUri;
    private final String mValue;

    /**
     * A null argument throws NullPointerException naming it; otherwise neither string is parsed or
     * checked.
     */
    public SupplementalProperty(@Nonnull final String schemeIdUri, @Nonnull final String value) {
        mSchemeIdUri = Preconditions.checkNotNull(schemeIdUri, "schemeIdUri");
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Nonnull
    public String getSchemeIdUri() {
        return mSchemeIdUri;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }
}
