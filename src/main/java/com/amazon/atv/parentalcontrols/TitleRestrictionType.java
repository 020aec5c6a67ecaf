package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Restriction types, each keyed by the string used in JSON.
 */
public enum TitleRestrictionType implements NamedEnum {
    
    CONTENT_NOT_SUPPORTED("contentNotSupported"),
    PIN_SETUP_REQUIRED("pinSetupRequired"),
    CONTENT_RESTRICTED("contentRestricted"),
    PIN_REQUIRED("pinRequired"),
    AGE_VERIFICATION_REQUIRED("ageVerificationRequired");
    
    private final String strValue;
    
    private TitleRestrictionType(final String value) {
        strValue = value;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
    
    /**
     * Returns the enum value for the given string or null if there is no known value.
     * @param value the value.
     * @return the enum, or null if there is no known value.
     */
    public static @Nullable TitleRestrictionType forValue(@Nonnull final String value) {
        // A null input throws NullPointerException; an unknown string returns null.
        Preconditions.checkNotNull(value);
        
        // Linear, case-sensitive scan: "pinRequired" gives PIN_REQUIRED, while "PinRequired" gives
        // null.
        for (TitleRestrictionType e : values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }
    
}
