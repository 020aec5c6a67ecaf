package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * How far the billing service on the device supports subscriptions, as reported in metrics.
 * {@link #NOT_SUPPORTED} is the level to assume until the service says otherwise.
 */
public enum InAppBillingSupport implements MetricParameter {
    /** The service offers no subscriptions (or could not be reached). */
    NOT_SUPPORTED("NotSupported"),
    /** Subscriptions can be bought but not changed. */
    SUBSCRIPTIONS("Subscriptions"),
    /** Subscriptions can be bought and upgraded or downgraded. */
    SUBSCRIPTIONS_AND_UPDATES("SubscriptionsAndUpdates");

    private final String mReportableString;

    InAppBillingSupport(final String reportableString) {
        mReportableString = reportableString;
    }

    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
