package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * A container class for ad parameters.  The XML is either entity-encoded XML
 * or CDATA XML, i.e. the Apps will we either getting (unencoded) XML inside
 * a CDATA section or entity-encoded XML that needs to be parsed and transformed
 * into ad parameters specific to the rendering SDK.
 */
public class VastAdParameters {
    /**
     * True means mAdParameters still needs entity decoding. False means the string is used as is.
     */
    private final boolean mXmlEncoded;
    private final String mAdParameters;

    /**
     * The flag is stored independently of the string, so true can be paired with null parameters.
     */
    public VastAdParameters(final boolean xmlEncoded, @Nullable final String adParameters) {
        mXmlEncoded = xmlEncoded;
        mAdParameters = adParameters;
    }

    /**
     * @return If the xmlEncoded() flag is true, this will return the ad parameters
     * that will still need to be parsed out via entity-decoding code. Otherwise, this
     * will return the actual ad parameters as single string, including any sub elements.
     */
    @Nullable
    public String getAdParameters() {
        return mAdParameters;
    }

    /**
     * Specifies whether or not the AdParameters string is entity-encoded XML (i.e. in this case it is
     * not just plain text but an XML document that has to be parsed and transformed into ad
     * parameters). Otherwise, the XML inside the AdParameters section is CDATA (i.e. it should be
     * taken as is and no further (entity) decoding or parsing should be performed.
     *
     * @return True if the data provided by getAdParameters() is entity-encoded.
     */
    public boolean isXmlEncoded() {
        return mXmlEncoded;
    }
}
