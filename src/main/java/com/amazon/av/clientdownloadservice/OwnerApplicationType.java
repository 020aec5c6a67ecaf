package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Represents application ownership of a given download
 */
public enum OwnerApplicationType implements NamedEnum {

    /**
     * Each constant's string is identical to its name, and forValue matches on that string.
     * Renaming a constant therefore also needs its string changed, or the JSON value stays the
     * same.
     */
    DEFAULT_ANDROID("DEFAULT_ANDROID"),
    DEFAULT_IOS("DEFAULT_IOS"),
    KFT_ANDROID("KFT_ANDROID"),
    READY_NOW_ANDROID("READY_NOW_ANDROID"),
    UNKNOWN_ANDROID("UNKNOWN_ANDROID");

    private final String strValue;

    private OwnerApplicationType(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Translate a string value to a constant
     * @param value string to translate
     * @return corresponding enum constant, or null if none matches
     */
    public static OwnerApplicationType forValue(final String value) {
        // Null input throws. A non-matching string returns null instead of throwing. Matching is
        // exact and case-sensitive.
        Preconditions.checkNotNull(value);

        for (final OwnerApplicationType ownerApplicationType: OwnerApplicationType.values()) {
            if (ownerApplicationType.strValue.equals(value)) {
                return ownerApplicationType;
            }
        }
        return null;
    }
    
    /**
     * Gets the string value.
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
