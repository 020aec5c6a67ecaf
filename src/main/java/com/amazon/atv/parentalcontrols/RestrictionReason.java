package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * The reason why a title is restricted
 */
public enum RestrictionReason implements NamedEnum {
    /** Restricted due to a timed restriction against this title */
    TIME_RESTRICTED_RATING("timeRestrictedRating"),
    /** Restricted due to a rating against this title */
    RATING("rating"),
    /** Internal failure */
    INTERNAL_FAILURE("internalFailure"),
    /** Restricted due to age restricted rating against this title */
    AGE_RESTRICTED_RATING("ageRestrictedRating"),
    /** Restricted because the purchase PIN is enabled */
    PURCHASE_PIN_ENABLED("purchasePinEnabled"),
    /** Restricted due to the title being adult content */
    ADULT("adult");

    private final String strValue;

    private RestrictionReason(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Matches against the wire string, not the constant name, and is case sensitive. For example,
     * "rating" gives RATING while "RATING" gives null. Any unknown value returns null instead of
     * throwing; a null argument throws NullPointerException.
     */
    public static RestrictionReason forValue(String value) {
        Preconditions.checkNotNull(value);
        RestrictionReason[] reasons = values();
        int length = reasons.length;

        for(int i = 0; i < length; ++i) {
            RestrictionReason enumVal = reasons[i];
            if(enumVal.strValue.equals(value)) {
                return enumVal;
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
