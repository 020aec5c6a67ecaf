/*
 * Names the two key parts that identify a URL set, each paired with a string equal to its constant
 * name for getValue and forValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** defines the composite keys for identifying a URL set. */
public enum UrlSetsMapKey implements NamedEnum {
    ContentType ("ContentType"),
    Cdn ("Cdn");
    
    private final String strValue;
    
    UrlSetsMapKey(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Unmatched strings such as "CDN" return null rather than throwing.
     */
    public static UrlSetsMapKey forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final UrlSetsMapKey enm : values()) {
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
