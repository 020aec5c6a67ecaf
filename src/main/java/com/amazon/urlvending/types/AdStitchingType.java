/*
 * Pairs each ad stitching constant with the string it is written as; getValue gives that string
 * and forValue turns it back into the constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the ads stitching types supported. */
public enum AdStitchingType implements NamedEnum {
    Native ("Native"),
    MultiPeriod ("MultiPeriod");
    
    private final String strValue;
    
    AdStitchingType(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Exact, case-sensitive match: "native" returns null, not Native, and a null argument throws
     * NullPointerException.
     */
    public static AdStitchingType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final AdStitchingType enm : values()) {
            if (enm.strValue.equals(strValue)) {
                return enm;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
