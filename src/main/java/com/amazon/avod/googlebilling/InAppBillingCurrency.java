package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Describes the currency of a purchase.
 */
public enum InAppBillingCurrency implements MetricParameter {
    /**
     * Constant names must match the incoming codes exactly. valueOf is case-sensitive, so "usd"
     * maps to OTHER.
     */
    DZD,AUD,BDT,BOB,BRL,BGN,CAD,CLP,COP,CRC,HRK,CZK,
    DKK,EGP,GHS,HKD,HUF,INR,IDR,ILS,JPY,KZT,KES,LBP,MOP,MYR,MXN,MAD,NZD,NGN,NOK,
    PKR,PEN,PHP,PLN,QAR,RON,RUB,SAR,SGD,ZAR,KRW,EUR,LKR,SEK,CHF,TWD,TZS,THB,TRY,UAH,AED,GBP,USD,VND,
    OTHER;
    
    /**
     * Returns a static metric parameter, based on the currency code.
     * Returns OTHER if it can't find a one to one mapping. Uses a try/catch
     * mechanism to detect invalid enums on mapping the input up.
     * @param currency currency code
     * @return matching currency, or OTHER
     */
    public static InAppBillingCurrency getCurrencyCodeForMetrics(@Nonnull final String currency) {
        final InAppBillingCurrency response;
        try {
            // An unlisted code throws IllegalArgumentException and is reported as OTHER. A null
            // code makes valueOf throw NullPointerException, which is not caught here.
            response = InAppBillingCurrency.valueOf(currency);
        } catch (final IllegalArgumentException exception) {
            return InAppBillingCurrency.OTHER;
        }
        
        return response;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // Reports the code name itself, for example "USD".
        return name();
    }
}
