package com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire type model for Third Party SUBSCRIPTION_3_P/SUBSCRIPTION acquisition actions.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class SvodAction extends TitleAction {
    /**
     * Sort key in list of returned action metadata.
     */
    public Integer index;
    /**
     * Benefit ID of third-party subscription.
     */
    public String benefitId;
    /**
     * Benefit name of third-party subscription.
     */
    public String benefitName;
    /**
     * Benefit description of third-party subscription.
     */
    public String benefitDescription;
    /**
     * Price of offer.
     */
    public Double benefitOfferBillingPrice;
    /**
     * Currency code of offer price.
     */
    public String benefitOfferBillingPriceCurrencyCode;
    /**
     * Start of offer window.
     */
    public Long benefitWindowStart;
    /**
     * End of offer window.
     */
    public Long benefitWindowEnd;
    /**
     * Logo for third-party benefit.
     */
    public String benefitLogoURL;
    /**
     * Offer identifier of third-party benefit.
     */
    public String identifier;
}
