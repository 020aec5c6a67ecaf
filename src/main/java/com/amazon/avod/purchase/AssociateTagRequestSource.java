package com.amazon.avod.purchase;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Surfaces of the app that request an associate tag, so that failures to acquire the
 * correct tag can be attributed to the surface that attempted it in metrics.
 */
public enum AssociateTagRequestSource implements MetricParameter {
    PINPOINT("Pinpoint"),
    INSIGHTS("Insights"),
    PURCHASE_REQUEST("Purchase"),
    SETTINGS_EASTER_EGG("VersionSettings"),
    SIGN_UP_WEBVIEW("SignUpWebview"),
    QOS("QoS");

    /**
     * This string, not the constant name, is what metrics report. Renaming a constant leaves
     * metrics unchanged, but editing the string does not.
     */
    private final String mMetricName;

    AssociateTagRequestSource(final String metricName) {
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mMetricName;
    }
}
