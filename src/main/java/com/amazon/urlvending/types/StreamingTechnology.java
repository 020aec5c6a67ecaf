/*
 * Pairs each streaming technology constant with its string form, returned by getValue and resolved
 * by forValue; UrlKey has a constant of the same name, which is a separate value.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported streaming technologies. */
public enum StreamingTechnology implements NamedEnum {
    SS ("SS"),
    MP4 ("MP4"),
    DASH ("DASH"),
    HLS ("HLS");
    
    private final String strValue;
    
    StreamingTechnology(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Returns null for unmatched strings such as "dash".
     */
    public static StreamingTechnology forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final StreamingTechnology enm : values()) {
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
