/*
 * Names the three key parts that identify a specific content URL, each paired with a string equal
 * to its constant name for getValue and forValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the composit keys for identifying a specific URL for content. */
public enum UrlsMapKey implements NamedEnum {
    ContentQuality ("ContentQuality"),
    Language ("Language"),
    Bitrate ("Bitrate");
    
    private final String strValue;
    
    UrlsMapKey(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Case-sensitive scan; "language" returns null, and a null argument throws
     * NullPointerException.
     */
    public static UrlsMapKey forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final UrlsMapKey enm : values()) {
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
