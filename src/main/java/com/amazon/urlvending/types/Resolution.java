/*
 * Pairs each resolution constant with a string that drops the RES_ prefix, for example RES_1080p
 * with "1080p"; getValue returns that string and forValue maps it back.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported resolutions. */
public enum Resolution implements NamedEnum {
    RES_480p ("480p"),
    RES_2160p ("2160p"),
    RES_1080p ("1080p"),
    RES_720p ("720p");
    
    private final String strValue;
    
    Resolution(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Matches on the string, not the constant name, so forValue("RES_720p") returns null.
     */
    public static Resolution forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final Resolution enm : values()) {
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
