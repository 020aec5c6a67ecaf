package com.amazon.avod.ads;

/**
 * How ads are presented for an offer: AVOD for ad-supported offers, DRAPER for all others.
 */
public enum AdsTreatmentUx {
    AVOD,
    DRAPER
}
