/*
 * Pairs each HDR format constant with its string form, which getValue returns and forValue maps
 * back to the constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported HDR formats. */
public enum HdrFormat implements NamedEnum {
    HDR10 ("HDR10"),
    DOLBY_VISION ("DOLBY_VISION"),
    NONE ("NONE");
    
    private final String strValue;
    
    HdrFormat(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * An unmatched string such as "HDR10+" returns null, whereas "NONE" returns the NONE constant.
     */
    public static HdrFormat forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final HdrFormat enm : values()) {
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
