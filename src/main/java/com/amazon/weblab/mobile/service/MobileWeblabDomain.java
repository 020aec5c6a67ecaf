package com.amazon.weblab.mobile.service;

/**
 * The stage of the weblab service whose allocations a client asks for; sent to the service unless
 * production.
 */
public enum MobileWeblabDomain {
    PROD("prod");

    private final String mDomainValue;

    MobileWeblabDomain(final String domainValue) {
        mDomainValue = domainValue;
    }

    /**
     * @return the value of the stage parameter
     */
    public String getDomainValue() {
        return mDomainValue;
    }
}
