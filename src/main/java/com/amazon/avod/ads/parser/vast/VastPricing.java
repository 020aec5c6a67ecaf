package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.util.Currency;

import javax.annotation.Nonnull;

/**
 * {@link VastInLineAd} contains the {@code Pricing} element, which defines the pricing model and currency of various
 * elements of the ad (impressions, etc).
 */
public class VastPricing {

    /**
     * Pricing models an ad can be priced with.
     */
    public enum VastPricingModel {
        /**
         * Lookups by name with Enum.valueOf must match this upper-case spelling exactly.
         */
        CPM, CPC, CPE, CPV
    }

    private final VastPricingModel mPricingModel;
    private final Currency mCurrency;

    /**
     * Both values are required. A null throws NullPointerException naming the argument, so the
     * getters never return null.
     */
    public VastPricing(@Nonnull final VastPricingModel pricingModel, @Nonnull final Currency currency) {
        this.mPricingModel = Preconditions.checkNotNull(pricingModel, "pricingModel");
        this.mCurrency = Preconditions.checkNotNull(currency, "currency");
    }

    /**
     * @return the {@link Currency} of this pricing
     */
    @Nonnull
    public Currency getCurrency() {
        return mCurrency;
    }

    /**
     * @return the {@link VastPricingModel} of this pricing
     */
    @Nonnull
    public VastPricingModel getPricingModel() {
        return mPricingModel;
    }
}
