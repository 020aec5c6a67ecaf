package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * Object model for a VAST creative.
 *
 * <?xml version="1.0" encoding="UTF-8"?>
 * <xs:element name='Creative'>
 *     <xs:complexType mixed='false'>
 *         <xs:sequence>
 *             <xs:choice maxOccurs='1' minOccurs='0'>
 *                 <xs:element ref='Linear'/>
 *                 <xs:element ref='NonLinearAds'/>
 *                 <xs:element ref='CompanionAds'/>
 *             </xs:choice>
 *             <xs:element ref='UniversalAdId' maxOccurs='unbounded' minOccurs='0'/>
 *             <xs:element ref='Extensions' maxOccurs='1' minOccurs='0'/>
 *         </xs:sequence>
 *         <xs:attribute name='id' type='xs:string'/>
 *         <xs:attribute name='sequence' type='xs:integer'/>
 *         <xs:attribute name='adId' type='xs:string'/>
 *         <xs:attribute name='apiFramework' type='xs:string'/>
 *     </xs:complexType>
 * </xs:element>
 *
 * The ad parameters will be passed to the creative and are free-form.
 */
public class VastInlineCreative implements VastCreativeHolder {
    private final String mId;
    /**
     * Zero when no sequence was given. Creatives with zero may be served in any order.
     */
    private final int mSequence;
    private final String mAdId;
    /**
     * Typed as Object because it holds one of several unrelated creative classes.
     */
    private final Object mCreative;

    /**
     * Constructor for the POJO VastCreative representation.
     * @param id An optional creative identifier.
     * @param sequence The sequence is optional and, if present, is used to determine the sequence
     *                 in which creatives should be served. 1 denotes the first creative, 2 the
     *                 second, etc. A provided sequence number should be used as such, and any
     *                 "ties" in sequence values should resolved non-deterministically. Defaults to
     *                 0 if not present, and such creative should be served in any order.
     * @param adId An optional non-inheritable identifier for the creative.
     * @param creative An object which will be cast either as {@link VastInlineLinear}, {@link VastNonLinearAds},
     *                 or {@link VastCompanion}.
     */
    public VastInlineCreative(@Nullable final String id, final int sequence, @Nullable final String adId, @Nullable final Object creative) {
        // No checks are made here. Sequence may be any int, including a negative one. The
        // creative's type is not verified, so callers should test with instanceof before casting
        // and should also handle null.
        mId = id;
        mSequence = sequence;
        mAdId = adId;
        mCreative = creative;
    }

    /**
     * @return The optional ID for the creative.
     */
    @Nullable
    public String getAdId() {
        return mAdId;
    }

    /**
     * @return An object which will be cast either as {@link VastInlineLinear}, {@link VastNonLinearAds},
     * or {@link VastCompanion}.
     */
    @Nullable
    @Override
    public Object getCreative() {
        return mCreative;
    }

    /**
     * @return An optional creative identifier.
     */
    @Nullable
    public String getId() {
        return mId;
    }

    /**
     * @return An optional sequence in which creatives should be served.
     */
    public int getSequence() {
        return mSequence;
    }

}
