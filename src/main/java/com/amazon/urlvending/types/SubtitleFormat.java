/*
 * Holds a single subtitle format constant paired with its string form, converted by getValue and
 * forValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported subtitle formats. */
public enum SubtitleFormat implements NamedEnum {
    TTMLv2 ("TTMLv2");
    
    private final String strValue;
    
    SubtitleFormat(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Only the exact string "TTMLv2" matches; other strings return null, and a null argument
     * throws NullPointerException.
     */
    public static SubtitleFormat forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final SubtitleFormat enm : values()) {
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
