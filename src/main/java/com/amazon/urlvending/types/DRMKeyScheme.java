/*
 * Pairs each DRM key scheme constant with its string form, which getValue returns and forValue
 * matches back to the constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines DRM key schemes supported. */
public enum DRMKeyScheme implements NamedEnum {
    SINGLE_KEY ("SINGLE_KEY"),
    DUAL_KEY ("DUAL_KEY");
    
    private final String strValue;
    
    DRMKeyScheme(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Returns null when no constant's string equals the argument, for example "SINGLE-KEY" with a
     * hyphen.
     */
    public static DRMKeyScheme forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final DRMKeyScheme enm : values()) {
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
