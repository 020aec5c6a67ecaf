package com.amazon.avod.metrics.pmet;

import com.amazon.avod.googlebilling.InAppBillingCurrency;
import com.amazon.avod.googlebilling.InAppBillingResponseCode;
import com.amazon.avod.googlebilling.InAppBillingSupport;
import com.amazon.avod.googlebilling.SubscribeEMPResponseCode;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Metrics for communicating with the in-app billing service.
 */
public enum InAppBillingMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Initialization result, success or failure.
     */
    INITIALIZATION(new MetricNameTemplate("InAppBilling:Initialization:", ImmutableList.of(Result.class))),

    /**
     * Subscription support level reported by the billing service.
     */
    SUBSCRIPTION_SUPPORT_LEVEL(new MetricNameTemplate("InAppBilling:SubscriptionSupportLevel:", ImmutableList.of(InAppBillingSupport.class))),

    /**
     * Result of querying the Google inventory for a SKU.
     */
    QUERY_GOOGLE_INVENTORY_FOR_SKU(new MetricNameTemplate("InAppBilling:QueryGoogleInventoryForSKU:", ImmutableList.of(Result.class))),

    /**
     * Metric for the start of an in-app purchase.
     */
    PURCHASE_INITIATED(new MetricNameTemplate("InAppBilling:PurchaseInitiated")),

    /**
     * Result of a purchase.
     */
    PURCHASE(new MetricNameTemplate("InAppBilling:Purchase:", ImmutableList.of(Result.class))),

    /**
     * Counter metric for the currency used in a purchase.
     */
    CURRENCY(new MetricNameTemplate("InAppBilling:Currency")),

    /**
     * Counted when the sku associated with an item is not found.
     */
    SKU_NOT_FOUND(new MetricNameTemplate("InAppBilling:SkuNotFound")),

    /**
     * Counter metric, incremented when the price change dialog is shown to the user.
     */
    PRICE_CHANGE_DIALOG_SHOWN(new MetricNameTemplate("InAppBilling:PriceChangeDialogShown")),

    /**
     * Counter metric, incremented when the user accepts the new price in the price change dialog.
     */
    PRICE_CHANGE_DIALOG_USER_ACCEPT(new MetricNameTemplate("InAppBilling:PriceChangeDialogUserAccept")),

    /**
     * Counter metric, incremented when the price change dialog was dismissed or rejected by the user.
     */
    PRICE_CHANGE_DIALOG_USER_REJECT(new MetricNameTemplate("InAppBilling:PriceChangeDialogUserReject")),

    /**
     * Upgrade result of upgrading legacy purchases to EMP subscription.
     */
    SUBSCRIPTION_UPGRADE(new MetricNameTemplate("InAppBilling:SubscriptionUpgrade:", ImmutableList.of(Result.class))),

    /**
     * Result of an attempt to recover an account.
     */
    ACCOUNT_RECOVERY(new MetricNameTemplate("InAppBilling:AccountRecovery:", ImmutableList.of(Result.class))),

    /**
     * We have attempted to recover an account after a failure to initialize.
     */
    ACCOUNT_RECOVERY_ATTEMPTED(new MetricNameTemplate("InAppBilling:AccountRecoveryAttempted")),

    /**
     * Result of an EMP subscription.
     */
    SUBSCRIBE_EMP(new MetricNameTemplate("InAppBilling:SubscribeEMP:", ImmutableList.of(Result.class)));

    /**
     * Default value templates for the two-argument format. Each value is the "Cause:" prefix
     * followed by an InAppBillingResponseCode parameter.
     */
    public static final MetricValueTemplates IAB_GOOGLE_RESPONSE_CODE_VALUE_TEMPLATES =
            MetricValueTemplates.defaultBuilder().add("Cause:", InAppBillingResponseCode.class).build();

    /**
     * The empty prefix makes the currency parameter alone the value. This applies only when passed
     * to the three-argument format.
     */
    public static final MetricValueTemplates IAB_CURRENCY_CODE_VALUE_TEMPLATES =
            MetricValueTemplates.defaultBuilder().add("", InAppBillingCurrency.class).build();

    /**
     * The empty prefix makes the EMP response code alone the value. This applies only when passed
     * to the three-argument format.
     */
    public static final MetricValueTemplates IAB_SUBSCRIBE_EMP_RESPONSE_CODE_VALUE_TEMPLATES =
            MetricValueTemplates.defaultBuilder().add("", SubscribeEMPResponseCode.class).build();

    private final MetricNameTemplate mNameTemplate;

    InAppBillingMetrics(final MetricNameTemplate nameTemplate) {
        // A null template fails when the enum class initializes, so every constant must supply
        // one.
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
    }

    /**
     * Name-only variant. No value parameters are read, and the values are always COUNTER_ONLY.
     */
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                                          COUNTER_ONLY,
                                          MetricComponent.IN_APP_BILLING);
    }

    /**
     * The interface entry point, used by the builders, always formats values with the
     * response-code templates. To use the currency or EMP templates, call the three-argument
     * overload directly.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                                         final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return format(nameParameters, valueParameters, IAB_GOOGLE_RESPONSE_CODE_VALUE_TEMPLATES);
    }

    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                                         final ImmutableList<ImmutableList<MetricParameter>> valueParameters,
                                         final MetricValueTemplates valueTemplates) {
        // The name and values are formatted independently, and the component is always
        // IN_APP_BILLING.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                                          valueTemplates.format(valueParameters),
                                          MetricComponent.IN_APP_BILLING);
    }
}
