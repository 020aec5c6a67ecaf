package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Response codes of a subscribe request, reported as metric parameters.
 */
public enum SubscribeEMPResponseCode implements MetricParameter {
    FREE_TRIAL_DENIED,
    CANCELLED_FOR_FRAUD,
    OFFER_ALREADY_APPLIED,
    PAYMENT_APPLIED_OTHER_CUSTOMER,
    INVALID_PAYMENT_SETUP,
    PAYMENT_ADDRESS_ASSOCIATION_CONSTRAINT_VIOLATION,
    PAYMENT_INSUFFICIENT_COVERAGE,
    PAYMENT_DELIVERY_INFORMATION_MISSING,
    PAYMENT_INACTIVE_INSTRUMENT_BILLING_ADDRESS,
    ACCOUNT_NEEDS_REVIEW,
    NO_VALID_OFFER,
    VETTING_FAILED,
    MFA_REQUIRED,
    TWOFA_REQUIRED,
    SECURITY_CHALLENGE_FAILED,
    SECURITY_CHALLENGE_PENDING,
    BILLING_ADDRESS_NOT_ALLOWED_FOR_MARKETPLACE,
    PRIME_UNSUPPORTED_INTERNATIONAL_CREDIT_CARD,
    LEGACY_BANK_ACCOUNT_NOT_SUPPORTED,
    UNEXPECTED_ERROR,
    TRANSIENT_ERROR,
    NO_RESPONSE_CODE,
    /**
     * OTHER stands for any string that matches no constant. It is distinct from NO_RESPONSE_CODE.
     */
    OTHER;

    /**
     * Returns a static metric parameter, based on the response code
     * string. Uses a try/catch mechanism to detect invalid enums on
     * mapping the input up.
     * @param subscribeEMPResponseCode response code string
     * @return matching response code, or OTHER
     */
    public static SubscribeEMPResponseCode getSubscribeEMPResponseCodeForMetrics(@Nonnull final String subscribeEMPResponseCode) {
        final SubscribeEMPResponseCode response;
        try {
            // An unlisted string throws IllegalArgumentException and becomes OTHER. A null string
            // throws NullPointerException, which is not caught.
            response = SubscribeEMPResponseCode.valueOf(subscribeEMPResponseCode);
        } catch (final IllegalArgumentException exception) {
            return SubscribeEMPResponseCode.OTHER;
        }

        return response;
    }
 
    @Override
    @Nonnull
    public String toReportableString() {
        // Reports the constant name, for example "MFA_REQUIRED".
        return name();
    }
}
