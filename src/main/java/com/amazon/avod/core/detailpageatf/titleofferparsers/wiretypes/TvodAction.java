package com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire type definition for Transactional Video on Demand (TVOD) offer.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class TvodAction extends TitleAction {
    /**
     * Offer type as returned by the server.
     */
    public String offerType;
    /**
     * Token identifying the offer.
     */
    public String offerToken;
    /**
     * Content type as returned by the server, kept as a plain string.
     */
    public String contentType;
    /**
     * Price value without the currency
     */
    public Double price;
    /**
     * Currency code used to represent actions on this item
     */
    public String currencyCode;
    /**
     * The rental window duration from first play, in milliseconds.
     */
    public Long rentalDurationFromFirstPlayMillis;
    /**
     * The rental window duration from purchase, in milliseconds.
     */
    public Long rentalDurationFromPurchaseMillis;
}
