/*
 * Holds the three acquisition action lists of a response, one per offer kind, and any list stays
 * null unless set, so readers check before iterating.
 */
package com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Union wire type model for acquisition actions.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class AcquisitionActions {
    // Each element has the input type of ThirdPartySubOfferTransformer.apply.
    public List<SvodAction> svodActionMetadata;
    public List<TvodAction> tvodActionMetadata;
    public List<PrimeAction> primeActionMetadata;
}
