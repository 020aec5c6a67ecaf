/*
 * Maps integer billing response codes to enum constants that are reported as metric parameters,
 * with OTHER standing for any code not listed. A static map keyed by each constant's integer is
 * filled once when the class loads. getInAppBillingResponse reads that map, and toReportableString
 * reports the number rather than the constant name.
 */
package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

//Response codes returned during in-app purchases
public enum InAppBillingResponseCode  implements MetricParameter {
    /**
     * Codes 0 to 8 form one group, the helper errors run from -1001 down to -1011, and the last
     * three sit at -9997 to -9999, so no two constants share a key in the lookup map.
     */
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),

    /* Errors on IAB Helper */
    IN_APP_BILLING_HELPER_REMOTE_EXCEPTION(-1001),
    IN_APP_BILLING_HELPER_BAD_RESPONSE(-1002),
    IN_APP_BILLING_HELPER_VERIFICATION_FAILED(-1003),
    IN_APP_BILLING_HELPER_SEND_INTENT_FAILED(-1004),
    IN_APP_BILLING_HELPER_USER_CANCELLED(-1005),
    IN_APP_BILLING_HELPER_UNKNOWN_PURCHASE_RESPONSE(-1006),
    IN_APP_BILLING_HELPER_MISSING_TOKEN(-1007),
    IN_APP_BILLING_HELPER_UNKNOWN_ERROR(-1008),
    IN_APP_BILLING_HELPER_SUBSCRIPTIONS_NOT_AVAILABLE(-1009),
    IN_APP_BILLING_HELPER_INVALID_CONSUMPTION(-1010),
    IN_APP_BILLING_HELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE(-1011),

    VTR_INJECTION(-9997), IDENTITY_INJECTION(-9998), OTHER(-9999);

    private final int mCode;
    private static final Map<Integer, InAppBillingResponseCode> sLookup;

    static {
        sLookup = new HashMap<Integer, InAppBillingResponseCode>();
        for (final InAppBillingResponseCode code : EnumSet.allOf(InAppBillingResponseCode.class)) {
            sLookup.put(code.getResponseCode(), code);
        }
    }

    private InAppBillingResponseCode(final int code) {
        mCode = code;
    }

    /**
     * Return enum given an int code
     * @param responseCode int code
     * @return matching InAppBillingResponseCode, or OTHER
     */
    public static InAppBillingResponseCode getInAppBillingResponse(final int responseCode) {
        // Any unlisted integer, such as 9 or -1, returns OTHER, and OTHER's own code -9999 also
        // maps back to OTHER.
        return sLookup.get(responseCode) == null ? OTHER : sLookup.get(responseCode);
    }

    /**
     * @return Integer response code.
     */
    public int getResponseCode() {
        return mCode;
    }

    @Override
    public String toReportableString() {
        // Reports the numeric code, for example "-1005" for IN_APP_BILLING_HELPER_USER_CANCELLED,
        // rather than the constant name.
        return Integer.toString(mCode);
    }
}
