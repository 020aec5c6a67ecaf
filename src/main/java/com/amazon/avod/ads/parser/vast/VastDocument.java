package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The parsed VAST document as a POJO.
 * From the VAST DTD:
 *
 *    <!ELEMENT VAST (Ad)*>
 *    <!ATTLIST VAST
 *        version CDATA #REQUIRED
 *    >
 */
public class VastDocument {
    private final String mVersion;
    private final List<VastAd> mAds;

    /**
     * Constructor for a VAST Document.
     *
     * @param version A non-optional version of the VAST specification which this document
     *                conforms to. Expected values are version 1.0, 2.0, or 3.0.
     * @param ads An optional list of {@link VastAd} elements to be played back.
     */
    public VastDocument(@Nonnull final String version, @Nullable final List<VastAd> ads) {
        // Only non-null is checked. The string is not compared against known VAST versions.
        mVersion = Preconditions.checkNotNull(version, "version");
        // May be null, which is distinct from an empty list. Callers need to handle both cases.
        mAds = ads;
    }

    /**
     * @return A list of {@link VastAd} elements, which is optional.
     */
    @Nullable
    public List<VastAd> getAds() {
        // Returns the stored list itself, so changes by the caller affect this document.
        return mAds;
    }

    /**
     * @return A non-optional String representing the VAST version, i.e. 1.0, 2.0, or 3.0.
     */
    @Nonnull
    public String getVersion() {
        return mVersion;
    }
}
