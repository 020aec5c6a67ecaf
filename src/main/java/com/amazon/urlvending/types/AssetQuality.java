/*
 * Pairs each asset quality constant with its string form, which getValue returns and forValue
 * matches; the strings are the same as those of VideoQuality, so one string parses into either
 * enum.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported asset quality states. */
public enum AssetQuality implements NamedEnum {
    UHD ("UHD"),
    SD ("SD"),
    HD ("HD");
    
    private final String strValue;
    
    AssetQuality(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Returns null for an unmatched string such as "4K".
     */
    public static AssetQuality forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final AssetQuality enm : values()) {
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
