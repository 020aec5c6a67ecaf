/*
 * Pairs each content type constant with its string form; getValue returns it and forValue finds
 * the constant by it.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported content types. */
public enum ContentType implements NamedEnum {
    Content ("Content"),
    Preview ("Preview"),
    Trailer ("Trailer");
    
    /**
     * The string that getValue returns and forValue compares against.
     */
    private final String strValue;
    
    ContentType(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Exact match only: "trailer" returns null, and a null argument throws NullPointerException.
     */
    public static ContentType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final ContentType enm : values()) {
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
