package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Every name template here is a fixed string with no parameter types, so no constant takes name
 * parameters.
 */
public enum WebViewMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * This metric will count up when the redirect url on web view close is invalid.
     */
    INVALID_REDIRECT_URL(new MetricNameTemplate("WebView:InvalidURL:RedirectOnWebViewClose")),

    /**
     * This metric will count up when the redirect host on web view close is invalid.
     */
    INVALID_REDIRECT_HOST(new MetricNameTemplate("WebView:InvalidHost:RedirectOnWebViewClose")),
    
    /**
     * This metric will be logged when the redirect is a success.
     */
    SUCCESSFUL_REDIRECT(new MetricNameTemplate("WebView:RedirectOnWebViewClose:Success")),

    /**
     * This metric will count up when a web view has an invalid url.
     */
    INVALID_URL(new MetricNameTemplate("WebView:InvalidURL")),

    /**
     * This metric will count up when a web view has an invalid host.
     */
    INVALID_HOST(new MetricNameTemplate("WebView:InvalidHost")),
    
    // Pages load no network failure metrics
    LOAD_FAIL_NO_NETWORK_WEB_LINK(new MetricNameTemplate("WebView:LOAD_FAIL_NO_NETWORK_WEB_LINK")),
    LOAD_FAIL_NO_NETWORK_AIV_APP_LINK(new MetricNameTemplate("WebView:LOAD_FAIL_NO_NETWORK_AIV_APP_LINK")),
    LOAD_FAIL_NO_NETWORK_EXTERNAL_APP_LINK(new MetricNameTemplate("WebView:LOAD_FAIL_NO_NETWORK_EXTERNAL_APP_LINK")),
    LOAD_FAIL_NO_NETWORK_UNKNOWN_LINK(new MetricNameTemplate("WebView:LOAD_FAIL_NO_NETWORK_UNKNOWN_LINK")),

    /**
     * This metric will be counted when the prime sign up ref marker is missing.
     */
    PRIME_SIGNUP_REFMARKER_MISSING(new MetricNameTemplate("WebView:PrimeSignUp:MissingRefMarker")),;

    private final MetricNameTemplate mName;

    WebViewMetrics(final MetricNameTemplate metricName) {
        mName = Preconditions.checkNotNull(metricName, "metricName");
    }

    /**
     * Passes an empty parameter list because none of these templates has placeholders.
     */
    public ValidatedCounterMetric format() {
        return new ValidatedCounterMetric(mName.format(ImmutableList.of()),
                                          COUNTER_ONLY,
                                          MetricComponent.WEBVIEW);
    }

    /**
     * Both arguments are discarded, so parameters added through a builder never change the metric.
     * The result always equals format().
     */
    @Override
    public ValidatedCounterMetric format(ImmutableList<MetricParameter> nameParameters,
            ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return format();
    }
}
