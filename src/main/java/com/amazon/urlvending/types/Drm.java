/*
 * Pairs each DRM format constant with its string form; getValue returns it and forValue maps it
 * back, with NONE an explicit constant rather than an absent value.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported DRM formats. */
public enum Drm implements NamedEnum {
    WIDEVINE ("WIDEVINE"),
    CENC ("CENC"),
    WMRM ("WMRM"),
    FAIRPLAY ("FAIRPLAY"),
    PLAYREADY ("PLAYREADY"),
    MARLIN ("MARLIN"),
    NONE ("NONE");
    
    private final String strValue;
    
    Drm(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * forValue("NONE") returns the NONE constant; only unmatched strings such as "none" give null.
     */
    public static Drm forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final Drm enm : values()) {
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
