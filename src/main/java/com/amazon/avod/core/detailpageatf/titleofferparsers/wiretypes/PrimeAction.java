package com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire type model for any Prime offering acquisition actions.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class PrimeAction extends TitleAction {
    /**
     * Duration of Prime free trial.
     */
    public Long trialDuration;
    /**
     * Image URL of Prime offer.
     */
    public String imageUrl;
    /**
     * Logo URL of Prime offer.
     */
    public String logoUrl;
}
